/*
 * Shows a read-only list of group members taken from the shared contacts list. onCreate skips
 * entry 0, always keeps entry 1, and keeps later entries only when their id starts with "U". Each
 * kept entry is copied into a GroupMemberModel in memberModels. The inner adapter then reads that
 * list directly to draw one row per member, showing a remark name and an avatar. Leaving the
 * screen by the back control or by the too-few-contacts check runs the overridden finish, which
 * adds the exit animation.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.calvotor.model.ContactsModel;
import com.calvotor.model.GroupMemberModel;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.widget.MyReboundScrollView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class GroupMemberActivity extends SwipeBackAppCompatActivity {
    private GroupMemberAdapter mMemberAdapter;

    /**
     * Holds the rows in display order; the adapter reads this list on every call instead of
     * keeping its own copy, so it must be fully built before setAdapter runs.
     */
    private List<GroupMemberModel> memberModels = new ArrayList<GroupMemberModel>();
    private Toolbar mToolbar;
    @ViewInject(R.id.title_text)
    private TextView titleView;

    @ViewInject(R.id.listView)
    private ListView mListView;

    @ViewInject(R.id.scrollView)
    private MyReboundScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_member);
        x.view().inject(this);

        mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);


        View gap = findViewById(R.id.iv_gap);
        scrollView.setTopView(gap);

        titleView.setText(R.string.group_member);

        // Entry 0 is never shown and entry 1 is read without a check, so with zero or one contact
        // the screen closes here before get(1) could throw.
        int count = app.getContactsList().size();
        if (count < 2)
        {
            finish();
            return;
        }

        // the entry at index 1 is always listed; later entries only when their id starts with "U"
        ContactsModel contactsModel = app.getContactsList().get(1);
        GroupMemberModel memberModel = new GroupMemberModel();
        memberModel.setContactsId(contactsModel.getContactsId());
        memberModel.setRemarkName(contactsModel.gettRemarkName());
        memberModels.add(memberModel);

        // Example: contacts [A, B, U7, C, U9] give the rows [B, U7, U9], because A sits at index
        // 0, B is index 1 and C fails the "U" prefix test.
        for (int i = 2; i < count;i++)
        {
            ContactsModel contactsModel1 = app.getContactsList().get(i);
            if ( contactsModel1.getContactsId().startsWith("U") )
            {
                GroupMemberModel memberModel1 = new GroupMemberModel();
                memberModel1.setContactsId(contactsModel1.getContactsId());
                memberModel1.setRemarkName(contactsModel1.gettRemarkName());
                memberModels.add(memberModel1);
            }
        }

        mMemberAdapter = new GroupMemberAdapter();
        mListView.setAdapter(mMemberAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Event( value = R.id.tvback)
    private void tvbackOnClick(View view) {
        finish();
    }

    /**
     * The back control and the early exit in onCreate both pass through this override; 0 means no
     * enter animation for the screen underneath, while the leaving screen pushes out to the right.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(0 ,R.anim.push_right_out);
    }

    /**
     * Standard list adapter over memberModels; the item id is simply the position, since the rows
     * have no stable key of their own.
     */
    private class GroupMemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return memberModels.size();
        }

        @Override
        public Object getItem(int position) {
            return memberModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_groupmember, null);

                holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.cv_avatar);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are disabled on every bind, recycled ones included, so the list stays
            // display-only.
            convertView.setEnabled(false);
            GroupMemberModel mentionMember = memberModels.get(position);
            holder.nicknameView.setText(mentionMember.getRemarkName());
            // The avatar is looked up by contact id, not by name, so two members sharing a remark
            // name still get their own pictures.
            XImageLoader.displayUserAvatar(holder.avatarView, mentionMember.getContactsId());

            return convertView;
        }

        class ViewHolder {
            ImageView avatarView;
            TextView nicknameView;
        }
    }

}
