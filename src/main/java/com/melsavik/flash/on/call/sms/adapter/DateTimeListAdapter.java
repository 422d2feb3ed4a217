/*
 * Binds stored date and time windows to cards in a RecyclerView and forwards card taps to one
 * listener. The constructor keeps the caller's list for getItemCount and onBindViewHolder.
 * onCreateViewHolder inflates card_layout, and each ViewHolder finds its text views and the card.
 * A tap on the card is passed with its position to the static clickListener, so setting a listener
 * on one adapter replaces it for every instance.
 */
package com.melsavik.flash.on.call.sms.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.database.DBHandler;
import com.melsavik.flash.on.call.sms.model.DateTimeModel;

import java.util.ArrayList;
import java.util.List;

public class DateTimeListAdapter extends RecyclerView.Adapter<DateTimeListAdapter.ViewHolder> {

    public static int positionDeleted = 0;
    private List<DateTimeModel> listDeleteItem;
    /**
     * Static, so ViewHolder.onClick can read it without an adapter reference. While it is null,
     * taps do nothing.
     */
    static OnItemClickListener clickListener;
    private Context mContext;
    private ArrayList<DateTimeModel> modelArrayList;
    DBHandler dbHandler;

    public DateTimeListAdapter(Context context, ArrayList<DateTimeModel> listdata) {
        this.mContext = context;
        // The list is held by reference, not copied, so changes the caller makes show up after a
        // notify call.
        this.modelArrayList = listdata;
        dbHandler= new DBHandler(mContext);
        listDeleteItem = dbHandler.getAllRows();
    }

    @Override
    public int getItemCount() {
        return modelArrayList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DateTimeModel dateTimeModel = modelArrayList.get(position);

        // Only the from fields get a label prefix; the to fields are shown as stored, e.g. "Time:
        // 9:00 PM" beside "11:30 PM".
        holder.timeFrom.setText("Time: "+dateTimeModel.getTimeFrom());
        holder.timeTo.setText(dateTimeModel.getTimeTo());
        holder.dateFrom.setText("Date: "+dateTimeModel.getDateFrom());
        holder.dateTo.setText(dateTimeModel.getDateTo());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so the layout params in card_layout apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout, parent, false);
        return new ViewHolder(view);
    }
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

    }
    public void setOnItemClickListener(OnItemClickListener clickListener) {
        DateTimeListAdapter.clickListener = clickListener;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView timeFrom;
        protected TextView timeTo;
        protected TextView dateFrom;
        protected TextView dateTo;
        protected CardView cardView;


        public ViewHolder(View itemView) {
            super(itemView);
            this.timeFrom = (TextView) itemView.findViewById(R.id.time_from);
            this.timeTo = (TextView) itemView.findViewById(R.id.time_to);
            this.dateFrom = (TextView) itemView.findViewById(R.id.date_from);
            this.dateTo = (TextView) itemView.findViewById(R.id.date_to);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            // Only the card is wired for clicks, so a tap on item space outside it never reaches
            // the listener.
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The static listener is read on each click, so a listener set after binding still
            // gets taps.
            if (clickListener != null) clickListener.onItemClick(itemView, getPosition());

        }


    }
}
