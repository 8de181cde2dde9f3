/*
 * A subscription package; StubServer's create_bill.php accepts only a package_id matching one of
 * these ids.
 */
package com.example.movieapp

data class Package(
    val id: Int,
    val name: String,
    val price: Double
)
