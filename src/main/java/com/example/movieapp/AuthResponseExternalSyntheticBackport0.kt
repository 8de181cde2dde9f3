package com.example.movieapp
