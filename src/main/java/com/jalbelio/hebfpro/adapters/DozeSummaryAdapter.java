/*
 * Turns each DozeRecord into three texts: the event and mode, the time in the locale's date-time
 * format, and, for exits only, the idle length in whole minutes.
 */
package com.jalbelio.hebfpro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.model.DozeRecord;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * One card a doze record: what it was, when, and how long the device was idle.
 */
public class DozeSummaryAdapter extends RecyclerView.Adapter<DozeSummaryAdapter.RecordViewHolder> {
    private final Context context;
    private final List<DozeRecord> records;

    public DozeSummaryAdapter(Context context, List<DozeRecord> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_doze_record, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        DozeRecord record = records.get(position);
        // Any type other than ENTER is shown as an exit.
        boolean entered = record.getType() == DozeRecord.ENTER;
        holder.typeView.setText((entered ? "Entered " : "Exited ") + record.getMode() + " idle");
        holder.timeView.setText(DateFormat.getDateTimeInstance().format(new Date(record.getTime())));
        // Integer division by 60000 gives whole minutes rounded down, so 150000 ms shows "Idle for
        // 2 min". Enter rows set an empty text, so a recycled row keeps no old duration.
        holder.durationView.setText(entered ? "" : "Idle for " + record.getDuration() / 60000 + " min");
    }

    static class RecordViewHolder extends RecyclerView.ViewHolder {
        final TextView typeView, timeView, durationView;

        RecordViewHolder(View itemView) {
            super(itemView);
            typeView = itemView.findViewById(R.id.doze_record_type);
            timeView = itemView.findViewById(R.id.doze_record_time);
            durationView = itemView.findViewById(R.id.doze_record_duration);
        }
    }
}
