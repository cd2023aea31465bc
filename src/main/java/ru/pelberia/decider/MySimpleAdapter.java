/*
 * A SimpleAdapter subclass whose one constructor passes every argument unchanged to SimpleAdapter,
 * so it binds rows as SimpleAdapter does.
 */
package ru.pelberia.decider;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter {
    public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
