/*
 * Reads every regular file in the governor's tunables folder, sorted by path, into a CpuTunable
 * holding its name, path and trimmed content, and hands the list to CpuTunableAdapter. The
 * empty-state view shows when the folder is missing, cannot be listed or holds no files.
 */
package com.jalbelio.hebfpro.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.adapter.CpuTunableAdapter;
import com.jalbelio.hebfpro.model.CpuTunable;
import com.jalbelio.hebfpro.util.CpuInfo;
import com.jalbelio.hebfpro.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the tunables of the governor named in the "governor" extra; CpuTunableAdapter edits them.
 */
public class CpuTunerActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_cpu_tuner);
        String governor = getIntent().getStringExtra("governor");
        getSupportActionBar().setTitle(governor);

        List<CpuTunable> tunables = new ArrayList<>();
        File dir = CpuInfo.getTunablesDir(governor);
        // listFiles returns null when the folder cannot be listed, so a null folder and a failed
        // listing both end in an empty list.
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                tunables.add(new CpuTunable(file.getName(), file.getPath(), FileUtils.readFile(file).trim()));
            }
        }
        findViewById(R.id.cpu_tuner_empty).setVisibility(tunables.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.cpu_tuner_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CpuTunableAdapter(this, tunables));
    }
}
