/*
 * Shows shared configurations stored in the Firebase Realtime Database as cards with name, date,
 * author, device and an average star rating. Each config is a map of fields; opening or applying
 * one serializes that map into a temp file under the app's files directory and starts
 * ImportDataActivity with it. The overflow menu also adds a star rating, which rewrites the node
 * under public/configs/<id>, and, when ownConfig is set, deletes the node and removes the row once
 * the server confirms.
 */
package com.jalbelio.hebfpro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.ImportDataActivity;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.Logger;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicConfigAdapter extends RecyclerView.Adapter<PublicConfigAdapter.PublicConfigViewHolder> {
    /**
     * Raw config maps as read from the database; keys used here include name, backup_date, user,
     * device_name, device_model, id and rating_count_1 to rating_count_5.
     */
    private List<Map<String, ?>> configs;
    private DatabaseReference databaseRef;
    private Activity activity;
    /**
     * When false, the delete entry is hidden from each card's menu.
     */
    private boolean ownConfig;

    public PublicConfigAdapter(Activity context, List<Map<String, ?>> configs, boolean ownConfig) {
        this.activity = context;
        this.ownConfig = ownConfig;
        this.configs = configs;
        databaseRef = FirebaseDatabase.getInstance().getReference();

        // Reverses the caller's list in place, so the list passed in is changed too and rows show
        // in reverse of the given order.
        Collections.reverse(configs);
    }

    /**
     * Returns the average star value weighted by how many ratings each level has. For counts 1, 0,
     * 0, 2, 3 the total is 6 and the weighted sum 1 + 8 + 15 = 24, giving 4.0. A config with no
     * ratings has count raised to 1 and a sum of 0, so it shows 0 stars; any exception while
     * reading the counts, such as a value that is not a Long, also yields 0.
     */
    private float calculateRating(Map<String, ?> config) {
        double stars1, stars2, stars3, stars4, stars5, count;
        try {
            List<Long> ratingCounts = extractRatingCounts(config);

            // Missing counts are read as 0
            stars1 = ratingCounts.get(0);
            stars2 = ratingCounts.get(1);
            stars3 = ratingCounts.get(2);
            stars4 = ratingCounts.get(3);
            stars5 = ratingCounts.get(4);

            count = stars1 + stars2 + stars3 + stars4 + stars5;
            // Avoid dividing by zero
            if (count == 0) count += 1;
        } catch (Exception ignored) {
            return 0;
        }

        // Weighted average of the star counts
        return (float) ((stars1 + stars2*2 + stars3*3 + stars4*4 + stars5*5) / count);
    }

    /**
     * Reads the five counts in star order, index 0 for one star up to index 4 for five stars,
     * using 0 for an absent key; present values must unbox as Long or the cast throws.
     */
    private List<Long> extractRatingCounts(Map<String, ?> config) {
        List<Long> ratingCounts = new ArrayList<>();

        ratingCounts.add((config.get("rating_count_1") == null ? 0 : (long) config.get("rating_count_1")));
        ratingCounts.add((config.get("rating_count_2") == null ? 0 : (long) config.get("rating_count_2")));
        ratingCounts.add((config.get("rating_count_3") == null ? 0 : (long) config.get("rating_count_3")));
        ratingCounts.add((config.get("rating_count_4") == null ? 0 : (long) config.get("rating_count_4")));
        ratingCounts.add((config.get("rating_count_5") == null ? 0 : (long) config.get("rating_count_5")));

        return ratingCounts;
    }

    /**
     * Builds <filesDir>/<name>.tmp with spaces turned into underscores, so "My Config" becomes
     * My_Config.tmp. The canonical path must still lie inside the files directory; a name with
     * ".." parts that resolves elsewhere throws IOException, which the callers turn into a
     * restore-failed toast.
     */
    private File getTmpBackupFile(Map<String, ?> config) throws IOException {
        String _tmpBackup = activity.getFilesDir() + "/" + config.get("name") + ".tmp";
        _tmpBackup = _tmpBackup.replace(" ", "_");
        File tmpBackup = new File(_tmpBackup);
        String basePath = activity.getFilesDir().getCanonicalPath() + File.separator;
        if (!tmpBackup.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid backup name");
        }
        return tmpBackup;
    }

    @Override
    public int getItemCount() {
        return configs == null ? 0 : configs.size();
    }

    @Override
    public PublicConfigViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public PublicConfigViewHolder inflateHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(activity)
                .inflate(R.layout.list_item_public_config, parent, false);
        return new PublicConfigViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PublicConfigViewHolder holder, final int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(final PublicConfigViewHolder holder, final int position) {
        final Map<String, ?> config = configs.get(position);
        holder.nameView.setText((String) config.get("name"));
        // backup_date is read as a long timestamp and formatted as day/month/year with hours and
        // minutes.
        holder.dateView.setText(AppUtils.getFormattedDate((long) config.get("backup_date"),
                "dd/MM/yyyy, HH:mm"));
        holder.usernameView.setText((String) config.get("user"));
        holder.ratingBar.setNumStars(5);
        holder.ratingBar.setRating(calculateRating(config));
        String deviceName = (String) config.get("device_name");
        String deviceModel = (String) config.get("device_model");
        // Device text reads "model (name)".
        holder.deviceView.setText(String.format("%1$s (%2$s)", deviceModel, deviceName));

        // Opening a card writes the whole config map as a Java-serialized object into the temp
        // file and hands the File itself to ImportDataActivity as the "file" extra, with
        // restore_activity set to true. Any failure shows a toast and logs the message.
        holder.cardLayout.setOnClickListener(view -> {
            try {
                File tmpBackup = getTmpBackupFile(config);

                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmpBackup));
                out.writeObject(config);
                out.flush();
                out.close();

                Intent intent = new Intent(activity, ImportDataActivity.class);
                intent.putExtra("restore_activity", true);
                intent.putExtra("file", tmpBackup);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.data_restore_failed, Toast.LENGTH_LONG).show();
                Logger.logError("Failed to fetch backup data from server: " + e.getMessage(), activity);
            }
        });

        holder.moreButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(activity, holder.moreButton);
            popup.getMenuInflater().inflate(R.menu.popup_my_public_config, popup.getMenu());
            if (!ownConfig) { // Hide delete button
                popup.getMenu().findItem(R.id.delete_config).setVisible(false);
            }
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    // Same as tapping the card: the config is written to its temp file and
                    // ImportDataActivity is started with it.
                    case R.id.apply_config:
                        try {
                            File tmpBackup = getTmpBackupFile(config);

                            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmpBackup));
                            out.writeObject(config);
                            out.flush();
                            out.close();

                            Intent intent = new Intent(activity, ImportDataActivity.class);
                            intent.putExtra("restore_activity", true);
                            intent.putExtra("file", tmpBackup);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity, R.string.data_restore_failed, Toast.LENGTH_LONG).show();
                            Logger.logError("Failed to fetch backup data from server: " + e.getMessage(), activity);
                        }
                        break;
                    case R.id.rate_config: // Rate
                        final List<Long> ratingCounts = extractRatingCounts(config);

                        // No choice is preselected, and picking one dismisses the dialog before
                        // the update runs.
                        new AlertDialog.Builder(activity)
                                .setTitle("Rate")
                                .setSingleChoiceItems(new String[]{"1", "2", "3", "4", "5"}, -1, (dialog, which) -> {
                                    dialog.dismiss();
                                    try {
                                        // A copy of the config is changed and the whole copy is
                                        // written back with setValue, replacing the node at
                                        // public/configs/<id>; the list's own map stays as it was.
                                        final Map<String, Object> map = new HashMap<>(config);
                                        // which is the 0-based index of the choice, so picking "4"
                                        // gives which = 3 and raises rating_count_4 by one over
                                        // the count read when the menu item was chosen.
                                        switch (which) {
                                            case 0:
                                                map.put("rating_count_1", ratingCounts.get(which) + 1);
                                                break;
                                            case 1:
                                                map.put("rating_count_2", ratingCounts.get(which) + 1);
                                                break;
                                            case 2:
                                                map.put("rating_count_3", ratingCounts.get(which) + 1);
                                                break;
                                            case 3:
                                                map.put("rating_count_4", ratingCounts.get(which) + 1);
                                                break;
                                            case 4:
                                                map.put("rating_count_5", ratingCounts.get(which) + 1);
                                                break;
                                        }
                                        // The completion toast reports whether the server accepted
                                        // the write.
                                        databaseRef.child("public/configs").child((String) config.get("id")).setValue(map)
                                                .addOnCompleteListener(task -> Toast.makeText(activity, task.isSuccessful() ? R.string.success : R.string.failed, Toast.LENGTH_SHORT).show());
                                    } catch (Exception e) {
                                        Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show();
                                    }

                                }).show();
                        break;
                    case R.id.delete_config: // Delete
                        // Deletion is attempted only with a signed-in user; otherwise a failure
                        // toast is shown without contacting the server.
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            databaseRef.child("public/configs")
                                    .child((String) config.get("id")).removeValue()
                                    .addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show();
                                            // The row leaves the list only after the server
                                            // confirms the removal; the range change rebinds the
                                            // later rows so their click handlers capture their new
                                            // positions.
                                            configs.remove(position);
                                            notifyItemRemoved(position);
                                            notifyItemRangeChanged(position, getItemCount());
                                        } else {
                                            Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } else {
                            Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // Returning true marks every menu click as handled.
                return true;
            });
            popup.show();
        });
    }

    class PublicConfigViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView dateView;
        TextView usernameView;
        TextView deviceView;
        RatingBar ratingBar;
        ImageView moreButton;
        CardView cardLayout;

        PublicConfigViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.public_config_name);
            dateView = itemView.findViewById(R.id.public_config_date);
            usernameView = itemView.findViewById(R.id.public_config_username);
            deviceView = itemView.findViewById(R.id.public_config_device);
            ratingBar = itemView.findViewById(R.id.public_config_rating_bar);
            moreButton = itemView.findViewById(R.id.public_config_more);
            cardLayout = itemView.findViewById(R.id.public_config_layout);
        }
    }
}
