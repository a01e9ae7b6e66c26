/*
 * Shows each saved account as a list row with login and delete buttons, shrinking whichever button
 * loses focus. Each button's tag carries its action and row position, and onClick parses the
 * position back out to pick the UserModel. Delete asks for confirmation, then has the hosting
 * InfaLoginActivity remove the row and reload the list; login hands the model to that activity.
 * The Context given to the constructor must therefore be an InfaLoginActivity.
 */
package com.belrivio.pp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class InfaUserAdapter extends RecyclerView.Adapter implements View.OnFocusChangeListener, View.OnClickListener{

    private Context mContext;
    private ArrayList<InfaMUDBHelper.UserModel> userModels;

    public InfaUserAdapter(Context mContext, ArrayList<InfaMUDBHelper.UserModel> userModels) {
        this.mContext = mContext;
        this.userModels = userModels;
    }

    /**
     * Replaces the whole list and redraws every row; the position tags on the buttons are
     * rewritten when the rows rebind.
     */
    public void refresh(ArrayList<InfaMUDBHelper.UserModel> newList){

        this.userModels = newList;

        notifyDataSetChanged();
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The item layout is looked up by name at run time; if no layout has that name,
        // getIdentifier returns 0 and inflate throws.
        int item_layout_id = mContext.getResources()
                .getIdentifier("infa_multi_user_item", "layout", mContext.getPackageName());
        View view = LayoutInflater.from(parent.getContext()).inflate(item_layout_id, parent, false);
        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        InfaMUDBHelper.UserModel userModel = userModels.get(position);

        ((PlaceViewHolder)holder).tvAccountName.setText(userModel.accountName);

        ((PlaceViewHolder)holder).btnLogin.setOnFocusChangeListener(this);
        ((PlaceViewHolder)holder).btnDelete.setOnFocusChangeListener(this);

        ((PlaceViewHolder)holder).btnLogin.setTag("mu_login_"+position);
        ((PlaceViewHolder)holder).btnDelete.setTag("mu_delete_"+position);

        ((PlaceViewHolder)holder).btnLogin.setOnClickListener(this);
        ((PlaceViewHolder)holder).btnDelete.setOnClickListener(this);

    }

    @Override
    public int getItemCount() {
        return userModels.size();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // A focused button is drawn at full size and an unfocused one at 85 percent, so the
        // focused choice stands out.
        if(hasFocus){
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
        else {
            view.setScaleX(.85f);
            view.setScaleY(.85f);
        }
    }

    @Override
    public void onClick(final View v) {

        // The action is chosen by the tag prefix set in onBindViewHolder, with delete tested
        // first.
        if(v.getTag().toString().contains("mu_delete_")){

            //set up dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setTitle("Are you sure want to delete this account?");
            dialog.setMessage("This action will delete all data associated with your account.");
            dialog.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The position is recovered by stripping the prefix, so mu_delete_3 yields 3,
                    // read when DELETE is pressed.
                    int position = Integer.parseInt(v.getTag().toString().replace("mu_delete_", ""));
                    // The database id, not the list position, picks the row to delete; it is
                    // narrowed from long to int to match deleteUser.
                    int userid = (int)userModels.get(position).getId();
                    Toast.makeText(mContext, "Clicked : "+v.getTag().toString()+" DB: "+userid, Toast.LENGTH_LONG).show();
                    ((InfaLoginActivity)mContext).dbHelper.deleteUser(userid);
                    ((InfaLoginActivity)mContext).refreshUsers();
                    dialog.dismiss();
                }
            });

            dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        }
        else if(v.getTag().toString().contains("mu_login_")){

            // Same parsing as delete: mu_login_0 selects the first account in the current list.
            int position = Integer.parseInt(v.getTag().toString().replace("mu_login_", ""));

            InfaMUDBHelper.UserModel userModel = userModels.get(position);

            ((InfaLoginActivity)mContext).saveToAppPlaylist(userModel);
        }
    }

    /**
     * Child views are found by tag rather than by id, so the item layout has to set these exact
     * tag values.
     */
    class PlaceViewHolder extends RecyclerView.ViewHolder{

        TextView tvAccountName, tvUsername;
        TextView btnLogin, btnDelete;

        public PlaceViewHolder(View itemView) {
            super(itemView);
            btnLogin = itemView.findViewWithTag("mu_item_login");
            btnDelete = itemView.findViewWithTag("mu_item_delete");
            tvAccountName = itemView.findViewWithTag("tv_muitem_account_name");

        }
    }
}
