/*
 * Shows VPN log entries in a RecyclerView, filtered by a level threshold. VpnManager calls
 * onLogEntry and onLogsCleared, which only post messages to a Handler; handleMessage then changes
 * the entry lists and tells the registered observers on the Handler's thread. entries holds every
 * kept entry and filteredEntries holds those at or below logLevel, and getItemCount and binding
 * read only the filtered list. Binding prefixes an optional time stamp and renders the text as
 * HTML.
 */
package com.selviza.vpn.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnono.ssh.config.AppSettings;
import com.belnono.ssh.logging.LogEntry;
import com.belnono.ssh.status.VpnManager;
import com.selviza.vpn.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Passes itself to the Handler and as touch listener for each row view.
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> implements VpnManager.LogListener, Handler.Callback, View.OnTouchListener {


    private LinearLayoutManager layoutManager;
    private Context context;
    private LogItemListener listener;
    /**
     * Kept entries of all levels; addEntry trims it once it passes 1000.
     */
    private Vector<LogEntry> entries = new Vector<>();
    private Vector<LogEntry> filteredEntries = new Vector<>();
    /**
     * Tracks registered observers so handleMessage can call onChanged on them directly.
     */
    private Vector<RecyclerView.AdapterDataObserver> observers = new Vector<>();
    private Handler handler;
    // Formats time in chosen format, '' if disabled
    private int timeFormat = -100;

    /**
     * An entry is shown when its level value is at most this number.
     */
    private int logLevel = 3;

    /**
     * While false, every added entry that changes the list scrolls to the bottom.
     */
    private boolean autoScroll = false;

    public LogAdapter(LinearLayoutManager layoutManager, Context context) {
        super();
        this.context = context;
        this.layoutManager = layoutManager;

        AppSettings settings = new AppSettings(context);
        boolean debugEnabled = settings.isDebugEnabled();
        if (debugEnabled)
            setLogLevel(VpnManager.LogLevel.DEBUG.getValue());

        // Entries are loaded before the handler exists and before this adapter is registered for
        // new logs.
        reloadEntries();
        if (handler == null)
            handler = new Handler(this);
        // Registered last, so any onLogEntry call already has a handler to post to.
        VpnManager.addListener(this);

    }


    @Override
    public void unregisterAdapterDataObserver(final RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        observers.remove(observer);
    }


    @Override
    public void registerAdapterDataObserver(final RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        observers.add(observer);
    }


    /**
     * Any exception while binding is passed to VpnManager.logError instead of breaking the list.
     */
    @Override
    public void onBindViewHolder(final LogViewHolder holder, final int position) {
        try {

            LogEntry entry = filteredEntries.get(position);
            String line = entry.getMessage(context);
            String stringTime = formatTime(entry, timeFormat);
            // A non-empty time is padded, so "12:30" becomes " 12:30  " ahead of the message.
            if (!stringTime.isEmpty())
                stringTime = String.format(" %s  ", stringTime);
            String finalText = String.format("%s%s", stringTime, line);
            holder.textView.setText(Html.fromHtml(finalText));

            // Both listeners capture the position and text from this bind, and each call checks
            // the listener field again at click time.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (LogAdapter.this.listener != null)
                        LogAdapter.this.listener.onItemClick(v, position, finalText);
                }
            });

            holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (LogAdapter.this.listener != null)
                        LogAdapter.this.listener.onItemLongClick(v, position, finalText);
                    return true;
                }
            });
        } catch (Exception e) {
            VpnManager.logError(e);
        }
    }

    @Override
    public LogViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_log_drawer, parent, false);
        // onTouch returns false, so touches still reach click handling.
        view.setOnTouchListener(this);
        return new LogViewHolder(view);
    }

    /**
     * 0 gives no time; 2 gives full date and time in the default locale; 1 gives hours and
     * minutes; any other value uses the device setting.
     */
    private String formatTime(final LogEntry entry, final int timeFormat) {
        if (timeFormat == 0)
            return "";
        final Date date = new Date(entry.getTime());
        java.text.DateFormat timeFormatter;
        if (timeFormat == 2) {
            timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        } else if (timeFormat == 1) {
            timeFormatter = new SimpleDateFormat("HH:mm");
        } else
            timeFormatter = DateFormat.getTimeFormat(this.context);

        return timeFormatter.format(date);
    }

    public void scrollToBottom() {
        // With an empty list this asks for position -1.
        this.layoutManager.scrollToPosition(this.layoutManager.getItemCount() - 1);
    }

    /**
     * Only stores the threshold; filteredEntries is rebuilt on the next trim, reload or message 3.
     */
    public void setLogLevel(int logLevel) {

        this.logLevel = logLevel;

    }

    /**
     * May run on any thread; the entry travels as a Parcelable in the message bundle and is
     * handled later in handleMessage.
     */
    @Override
    public void onLogEntry(LogEntry entry) {
        Message message = Message.obtain();
        message.what = 0;
        Bundle bundle = new Bundle();
        bundle.putParcelable("logmessage", entry);
        message.setData(bundle);
        handler.sendMessage(message);
    }


    @Override
    public void onLogsCleared() {
        // Message 1 makes handleMessage reload everything from VpnManager.getLogs().
        handler.sendEmptyMessage(1);

    }

    @Override
    public int getItemCount() {
        return this.filteredEntries.size();
    }

    @Override
    public long getItemId(final int position) {
        // Ids come from the entry's hashCode, so two entries that hash equal share an id.
        return this.filteredEntries.get(position).hashCode();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 0 adds an entry, 1 reloads all logs, 2 only notifies, and 3 refilters by logLevel and
        // then notifies.
        switch (msg.what) {

            case 0:
                LogEntry entry = msg.getData().getParcelable("logmessage");

                // Observers are told only when addEntry reports a visible change.
                if (addEntry(entry)) {
                    for (RecyclerView.AdapterDataObserver observer : this.observers) {
                        observer.onChanged();
                    }
                    if (!autoScroll)
                        scrollToBottom();
                }

                break;

            case 1:
                for (RecyclerView.AdapterDataObserver observer : this.observers) {
                    observer.onChanged();
                }
                reloadEntries();
                break;

            case 2:
                for (RecyclerView.AdapterDataObserver observer : this.observers) {
                    observer.onChanged();
                }
                break;
            case 3:
                refreshFilteredEntries();
                for (RecyclerView.AdapterDataObserver observer : this.observers) {
                    observer.onChanged();
                }
                break;
        }

        return true;
    }

    /**
     * Past 1000 entries the oldest 50 are dropped: 1001 entries keep indices 50 to 1000, which is
     * 951, and the filtered list is rebuilt. That path returns true even if the new entry is below
     * the threshold. Otherwise the entry joins filteredEntries only if its level value is at most
     * logLevel.
     */
    private boolean addEntry(LogEntry entry) {
        this.entries.add(entry);

        if (this.entries.size() > 1000) {
            Vector<LogEntry> oldVector = this.entries;
            this.entries = new Vector<>(this.entries.size());

            int i = 50;
            while (i < oldVector.size())
                this.entries.add(oldVector.elementAt(i++));

            refreshFilteredEntries();
            return true;
        } else if (entry.getLevel().getValue() <= logLevel) {
            filteredEntries.add(entry);
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the filtered list in the same order as entries.
     */
    private void refreshFilteredEntries() {
        filteredEntries.clear();
        for (LogEntry entry : entries) {
            if (entry.getLevel().getValue() <= logLevel)
                filteredEntries.add(entry);
        }
    }

    private void reloadEntries() {
        entries.clear();
        // Replaces everything with the logs VpnManager currently holds, then refilters.
        Collections.addAll(entries, VpnManager.getLogs());
        refreshFilteredEntries();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch event unconsumed.
        return false;
    }

    public interface LogItemListener {
        void onItemClick(View caller, int position, String message);

        void onItemLongClick(View caller, int position, String message);
    }

    public class LogViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        LogViewHolder(final View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.textLog);
        }

    }

}
