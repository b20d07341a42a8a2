package com.huaban.bizhi.fragment;

/**
 * The settings screen opened from the shell screen: the settings screen as it stands.
 */
public class ShellSettings extends SettingsFragment {
}
