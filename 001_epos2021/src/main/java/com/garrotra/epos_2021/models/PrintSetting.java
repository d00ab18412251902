/*
 * A named print setting; MyPreferences.getPrintSetting reads a list of these.
 */
package com.garrotra.epos_2021.models;

import java.util.ArrayList;

public class PrintSetting {
    public String name;
    public PrintStructure print_structure;
    public ArrayList list_print_structure;
}
