/*
 * Lists plain strings, each shown in textViewRes of layoutRes, through ArrayAdapter unchanged.
 */
package com.nornenix.adapters

import android.content.Context
import android.widget.ArrayAdapter

class ServiceTypeAdapter(context: Context, layoutRes: Int, textViewRes: Int, items: List<String>) :
    ArrayAdapter<String>(context, layoutRes, textViewRes, items)
