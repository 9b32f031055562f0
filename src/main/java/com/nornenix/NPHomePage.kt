/*
 * Inherits MainActivity's session handling and shows the home layout. Each button starts a
 * transaction screen through an explicit Intent that carries no extras, so no session id reaches
 * that screen from here.
 */
package com.nornenix

import android.content.Intent
import android.os.Bundle
import android.widget.Button

/** The launcher: opens the AEPS and Aadhaar Pay screens. */
class NPHomePage : MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_home)
        findViewById<Button>(R.id.btnAeps).setOnClickListener {
            startActivity(Intent(this, NPAeps::class.java))
        }
        findViewById<Button>(R.id.btnAadhaarPay).setOnClickListener {
            startActivity(Intent(this, NPAdharpay::class.java))
        }
    }
}
