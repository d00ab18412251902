/*
 * Added to its EditText as a TextWatcher; on every edit it keeps only the digits, re-formats them
 * and writes the result back with the caret at the end.
 */
package com.garrotra.epos_2021.comman;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Keeps an amount field as money with two decimals: the digits typed are pence, so typing 1, 2, 5, 0
 * shows 0.01, 0.12, 1.25, 12.50 (thousands get commas: 1,234.50). No digits leave the field empty.
 */
public class MoneyTextWatcher implements TextWatcher {
    private final EditText editText;
    /**
     * US symbols keep the dot and the comma whatever the device locale is.
     */
    private final DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String digits = editable.toString().replaceAll("[^0-9]", "");
        // BigDecimal keeps long digit strings exact and leading zeros drop out: typing 2 after
        // 0.01 gives digits 0012, shown as 0.12.
        String formatted = digits.isEmpty() ? "" : format.format(new BigDecimal(digits).movePointLeft(2));
        if (formatted.equals(editable.toString())) return;
        // The watcher is removed around setText so its own change does not re-enter
        // afterTextChanged.
        editText.removeTextChangedListener(this);
        editText.setText(formatted);
        editText.setSelection(formatted.length());
        editText.addTextChangedListener(this);
    }
}
