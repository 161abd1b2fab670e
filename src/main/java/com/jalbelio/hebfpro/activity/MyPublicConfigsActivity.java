/*
 * Makes one read of the public configs node, either the whole node or only the entries whose uid
 * child equals the signed-in user's uid, and shows the children that hold maps through
 * PublicConfigAdapter. The progress view is hidden on both success and failure. With no user and
 * no "public_configs" extra it shows the empty view and makes no query.
 */
package com.jalbelio.hebfpro.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.jalbelio.hebfpro.App;
import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.adapter.PublicConfigAdapter;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The configs under "public/configs": everyone's with the extra "public_configs", otherwise the
 * signed-in user's own.
 */
public class MyPublicConfigsActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_my_public_configs);

        boolean everyone = getIntent().getBooleanExtra("public_configs", false);
        getSupportActionBar().setTitle(everyone ? "Public configs" : "My public configs");
        FirebaseUser user = App.getCurrentUser();
        View empty = findViewById(R.id.public_configs_empty);
        // Returning here also keeps the filter below from reading a null user.
        if (!everyone && user == null) {
            empty.setVisibility(View.VISIBLE);
            return;
        }

        Query configs = FirebaseDatabase.getInstance().getReference().child("public/configs");
        // orderByChild with equalTo keeps only the children whose uid field matches; user is
        // non-null here because of the early return above.
        if (!everyone) configs = configs.orderByChild("uid").equalTo(user.getUid());
        // A single-value listener fires once and not on later changes, so the list is a snapshot
        // taken when the screen opens.
        configs.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                findViewById(R.id.public_configs_progress).setVisibility(View.GONE);
                List<Map<String, ?>> list = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // Children whose value is not a map, such as a bare string, are skipped; the
                    // cast itself is unchecked.
                    if (child.getValue() instanceof Map) list.add((Map<String, ?>) child.getValue());
                }
                empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                RecyclerView recyclerView = findViewById(R.id.public_configs_rv);
                recyclerView.setLayoutManager(new LinearLayoutManager(MyPublicConfigsActivity.this));
                // The adapter offers the delete item only when its last argument is true, for the
                // user's own list.
                recyclerView.setAdapter(new PublicConfigAdapter(MyPublicConfigsActivity.this, list, !everyone));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                findViewById(R.id.public_configs_progress).setVisibility(View.GONE);
                Toast.makeText(MyPublicConfigsActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
