/*
 * Stand-in for the Bluetooth thermal-printer SDK com.printer.bluetooth.android (vendor library,
 * not served by any registry); not that SDK.
 */
package com.printer.bluetooth.android;

/** Printer models by paper width: T9 prints 576 dots a line, T5 240. */
public enum PrinterType {
    T5, T9
}
