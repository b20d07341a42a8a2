/*
 * Declares another activity that adds nothing to SharedActivity.
 */
package com.huaban.bizhi.activity;

public class LocalActivity extends SharedActivity {


}
