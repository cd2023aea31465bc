/*
 * An Activity subclass that adds no members.
 */
package ru.pelberia.decider;

import android.app.Activity;

public class MyActivity extends Activity {
}
