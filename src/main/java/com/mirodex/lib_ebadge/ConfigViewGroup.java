/*
 * Bundles an image id field, x and y fields, and an invert toggle as public widget references,
 * none of which are set here.
 */
package com.mirodex.lib_ebadge;

import android.widget.EditText;
import android.widget.ToggleButton;

public class ConfigViewGroup {
    public EditText imageIdEdit;
    public EditText xEdit;
    public EditText yEdit;
    public ToggleButton invertToggle;
}
