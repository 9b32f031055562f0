package com.nornenix.adapters

import android.content.Context
import android.widget.ArrayAdapter
import com.nornenix.R
import com.nornenix.data.BankInfo

/** Shows each bank's name in R.id.desc; ArrayAdapter's filter matches the typed text against it. */
class BankAdapter(context: Context, layoutRes: Int, banks: List<BankInfo>) :
    ArrayAdapter<BankInfo>(context, layoutRes, R.id.desc, banks)
