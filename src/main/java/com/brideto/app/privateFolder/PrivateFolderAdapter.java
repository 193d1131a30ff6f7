/*
 * Shows a list of files as rows in a RecyclerView. Each row shows the file name and a Glide
 * thumbnail loaded from the file's URI, or an audio icon when the adapter's type is the audio
 * type. Taps on a row and on its more button go to a PrivateListListener with the file and the
 * bound position. A long press acts only after a callback is set through setOnLongClickListener.
 * It then reports the file and paints that row dark gray. selectedRootView is shared by all rows
 * and tracks the one highlighted row, so each new highlight first clears the previous one.
 */
package com.brideto.app.privateFolder;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brideto.app.R;
import com.brideto.app.core.CONTRACT;

import java.io.File;
import java.util.ArrayList;

public class PrivateFolderAdapter extends RecyclerView.Adapter<PrivateFolderAdapter.MyViewHolder> {

    ArrayList<File> files;
    Context context;
    PrivateListListener privateListListener;
    /**
     * This is the row view highlighted by the last long press, or null. Only one row is
     * highlighted at a time because every new highlight clears this one first.
     */
    View  selectedRootView = null;
    int filesType;
    private PrivateListerActivity.Callback callback;

    public PrivateFolderAdapter(Context context, ArrayList<File> files, PrivateListListener privateListListener, int filesType){
        this.files = files;
        this.context = context;
        this.privateListListener = privateListListener;
        this.filesType = filesType;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_private_thumb_container,parent,
                false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // getItemCount reports 0 when files is null, so this line runs only when the list exists.
        File file = files.get(position);
        

        // These views are hidden on every bind, so a recycled row never keeps stale values in
        // them.
        holder.sizeView.setVisibility(View.GONE);
        holder.tvNewLabel.setVisibility(View.GONE);

        holder.titleView.setText(file.getName());
        // A recycled row drops the highlight it had for another file.
        if (holder.rootView == selectedRootView) {
            selectedRootView.setBackground(null);
            selectedRootView = null;
        }
        // For the audio type, the icon load at the end of this method targets the same ImageView.
        // It then takes over from this thumbnail request.
        Glide.with(context).load(Uri.fromFile(file)).into(holder.thumbView);

        // A tap clears any long-press background before reporting the file. The position passed is
        // the one captured when this row was bound.
        holder.rootView.setOnClickListener(view -> {
            if(selectedRootView != null) {
                selectedRootView.setBackground(null);
            }
            privateListListener.onItemClicked(view, file, position);
        });

        holder.btnMore.setOnClickListener(view-> privateListListener.onMoreClicked(view, file, position));
        // This returns true even with no callback set. The long press is therefore consumed, and
        // no click fires after it.
        holder.rootView.setOnLongClickListener(v -> {

            if(callback != null) {
                callback.onLongClick(file);
                if(selectedRootView != null) {
                    selectedRootView.setBackground(null);
                }
                holder.rootView.setBackgroundColor(Color.DKGRAY);
                selectedRootView = holder.rootView;
            }
            return true;
        });

        holder.durationView.setVisibility(View.GONE);
        // audio files get a generic icon instead of a thumbnail
        if(filesType == CONTRACT.PRIVATE_TYPE_AUDS) {
            Glide.with(context).load(R.drawable.ic_audiotrack).into(holder.thumbView);
        }

    }

    @Override
    public int getItemCount() {
        int total_items;
        if(this.files != null) {
            total_items = this.files.size();
        } else {
            total_items = 0;
        }
        // The count is logged on every call, including 0 for a null list.
        Log.d(PrivateListerActivity.TAG, "getItemCount: " + total_items);
        return total_items;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder{
        View rootView;
        TextView titleView, tvNewLabel, durationView;
        TextView sizeView;
        ImageView thumbView,btnMore;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNewLabel = itemView.findViewById(R.id.tv_new_label);
            durationView = itemView.findViewById(R.id.tv_duration);
            rootView = itemView;
            thumbView = itemView.findViewById(R.id.thumb_container_id);
            btnMore = itemView.findViewById(R.id.btn_more);
            titleView = itemView.findViewById(R.id.title_id);
            sizeView = itemView.findViewById(R.id.size_id);

        }


    }

    /**
     * Until this is called, long presses are consumed but do nothing.
     */
    public void setOnLongClickListener(PrivateListerActivity.Callback listener) {
        this.callback = listener;
    }

    public interface PrivateListListener{
        void onMoreClicked(View view, File file, int position);
        void onItemClicked( View view,File file,int position);

    }


}
