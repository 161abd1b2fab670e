/*
 * Sets no layout: hands a cache-drop command to ShellUtils, shows a toast and finishes at once.
 */
package com.jalbelio.hebfpro.widgets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalbelio.hebfpro.util.ShellUtils;

public class WidgetBoost extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // sync writes dirty pages first so that drop_caches=3 can free page cache, dentries and
        // inodes.
        final String freeCache = "sync && busybox sysctl -w vm.drop_caches=3";
        ShellUtils.runAsync(freeCache);

        Toast.makeText(this, "Cache cleaned", Toast.LENGTH_SHORT).show();

        finish();
    }
}
