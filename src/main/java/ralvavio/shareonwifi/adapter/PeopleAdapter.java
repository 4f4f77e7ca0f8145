/*
 * Shows a list of users as RecyclerView rows, built from a map of UserInfo values that setData
 * copies into a list and sorts either by the size of each user's "ROOT" shared entry or by name.
 * Each bind fills in name, description, shared size and required share. It loads a profile picture
 * through a Handler when one was given, and colours the required-share text red when the local
 * total share, read from PeopleListener, is below it. Tapping a row hands its UserInfo to
 * PeopleListener.selectedUser.
 */
package ralvavio.shareonwifi.adapter;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.network.models.UserInfo;
import ralvavio.shareonwifi.util.AppUtil;
import ralvavio.shareonwifi.util.DataHelper;
import ralvavio.shareonwifi.util.MediaHelper;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.ViewHolder> {

    public static final int SORT_BY_SHARE = 0;
    public static final int SORT_BY_NAME = 1;

    /**
     * Reused across setData calls: created once, then cleared and refilled, so sorting reorders
     * this list and never the caller's map.
     */
    private ArrayList<UserInfo> userListToRender;
    private PeopleListener mListener;
    private Context mContext;
    /**
     * May be null; onBindViewHolder then decodes profile pictures directly instead of going
     * through MediaHelper.
     */
    private Handler handler;

    public PeopleAdapter(HashMap<String, UserInfo> data, PeopleListener mListener, Context context, Handler handler) {
        this.handler = handler;
        this.mListener = mListener;
        this.mContext = context;
        setData(data, SORT_BY_SHARE);
    }

    /**
     * Map keys are dropped; only the values are rendered, in the order the chosen sort gives.
     */
    public void setData(HashMap<String, UserInfo> data, int sortBy){
        if(userListToRender == null){
            userListToRender = new ArrayList<>();
        }

        userListToRender.clear();
        userListToRender.addAll(data.values());

        sortData(sortBy);
    }

    /**
     * Any value other than SORT_BY_SHARE or SORT_BY_NAME leaves the order as it is and sends no
     * change notification.
     */
    public void sortData(int sortBy){
        if(sortBy == SORT_BY_SHARE){
            sortByShare();
        }else if(sortBy == SORT_BY_NAME) {
            sortByName();
        }
    }

    private void sortByName(){
        // Case-insensitive: names are lowercased before comparing, so "alice" sorts before "Bob".
        // An empty list is left untouched and no change is notified.
        if(this.userListToRender != null && this.userListToRender.size()>0) {
            Collections.sort(this.userListToRender, new Comparator<UserInfo>() {
                @Override
                public int compare(UserInfo myUser1, UserInfo myUser2) {
                    return myUser1.getName().toLowerCase().compareTo(myUser2.getName().toLowerCase());
                }
            });
            notifyDataSetChanged();
        }
    }

    private void sortByShare(){
        if(this.userListToRender != null && this.userListToRender.size()>0) {
            Collections.sort(this.userListToRender, new Comparator<UserInfo>() {
                @Override
                public int compare(UserInfo myUser1, UserInfo myUser2) {
                    // Descending by the size of the "ROOT" entry in each user's shared files, so
                    // sizes 500 and 200 give -1 and 500 comes first; equal sizes fall back to
                    // lowercase name order. Every user must have a "ROOT" entry.
                    return (myUser1.getSharedFiles().getMyFiles().get("ROOT") .getSize())
                            > (myUser2.getSharedFiles().getMyFiles().get("ROOT") .getSize()) ? -1 : (myUser1.getSharedFiles().getMyFiles().get("ROOT") .getSize())
                            < (myUser2.getSharedFiles().getMyFiles().get("ROOT") .getSize()) ? 1 : myUser1.getName().toLowerCase().compareTo(myUser2.getName().toLowerCase());
                }
            });
            notifyDataSetChanged();
        }
    }

    @Override
    public PeopleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_people, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final UserInfo userInfo = userListToRender.get(position);

        holder.userName.setText(userInfo.getName());
        holder.userDesc.setText(userInfo.getDescription());
        // Expects a "ROOT" entry in the shared-files map, the same one the share sort reads.
        holder.userShare.setText(DataHelper.getFileSizeStr(userInfo.getSharedFiles().getMyFiles().get("ROOT") .getSize() ));
        holder.userMinShare.setText(DataHelper.getFileSizeStr(userInfo.getRequiredShare()));

        String imgString = userInfo.getProfilePic();

        // Exactly one of the two image views is visible per row; both branches set both because
        // holders are recycled across users.
        if(imgString != null && !TextUtils.isEmpty(imgString)) {
            holder.profilePic.setVisibility(View.VISIBLE);
            holder.profilePicBlank.setVisibility(View.GONE);

            if(handler != null) {
                MediaHelper.loadBitmapFromString(imgString, handler, holder.profilePic);
            }else {
                holder.profilePic.setImageBitmap(AppUtil.getBitmapFromString(imgString));
            }
        }else {
            holder.profilePic.setVisibility(View.GONE);
            holder.profilePicBlank.setVisibility(View.VISIBLE);
        }

        /** Give RED color to text if my share < minimum required share */
        if(mListener.getTotalShareSize() < userInfo.getRequiredShare()){
            // Both branches set the colour, since a recycled holder would otherwise keep red from
            // a previous user. Example: a local total of 1 GB against a required 2 GB turns the
            // text red; equal values stay secondary.
            holder.userMinShareText.setTextColor(ContextCompat.getColor(mContext, R.color.pocket_red));
            holder.userMinShare.setTextColor(ContextCompat.getColor(mContext, R.color.pocket_red));
        }else{
            holder.userMinShareText.setTextColor(ContextCompat.getColor(mContext, R.color.textSecondary));
            holder.userMinShare.setTextColor(ContextCompat.getColor(mContext, R.color.textSecondary));
        }

        // The listener captures the bound UserInfo, so a tap reports the user shown at bind time.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.selectedUser(userInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return userListToRender.size();
    }

    /**
     * Looks up each row's views once when the row is inflated; rootView is the whole row and takes
     * the click.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView userName;
        public TextView userDesc;
        public TextView userShare;
        public TextView userMinShare;
        public TextView userMinShareText;
        public View rootView;
        public ImageView profilePicBlank;
        public ImageView profilePic;

        public ViewHolder(View v) {
            super(v);

            userName = (TextView) v.findViewById(R.id.user_name);
            userDesc = (TextView) v.findViewById(R.id.user_description);
            userShare = (TextView) v.findViewById(R.id.user_share);
            userMinShare = (TextView) v.findViewById(R.id.user_min_share);
            userMinShareText = (TextView) v.findViewById(R.id.user_min_share_text);
            profilePicBlank = (ImageView) v.findViewById(R.id.user_profile_pic_blank);
            profilePic = (ImageView) v.findViewById(R.id.user_profile_pic);

            rootView = v;
        }
    }

    public interface PeopleListener {
        void selectedUser(UserInfo userInfo);
        /**
         * Queried on every bind to decide the required-share colour.
         */
        long getTotalShareSize();
    }
}
