/*
 * Binds a contacts list in which position 0 is always a group header showing a fixed family-circle
 * label and every other position is a contact row. Contact rows show a remark name, a phone
 * number, an avatar and a type icon chosen from the contact id: StringUtil.getContactsType
 * separates mobile, user and other ids, user ids matching the device's admin id get a manager
 * icon, and other ids get a bound-device icon at position 1 or a watch icon elsewhere. One fixed
 * phone number is shown with a slogan string in place of the number and without type or phone
 * icons. The device model and list are replaced together through setData.
 */
package com.calvotor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.model.ContactsModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.util.Constant;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;

import java.util.List;

@SuppressLint("InflateParams")
public class ContactsAdapter extends BaseAdapter {
	private final static String TAG = ContactsAdapter.class.getSimpleName();
	
	private final static int TYPE_GROUP = 0;
	private final static int TYPE_CONTACTS  = 1;
	
	private Context mContext;
	private LayoutInflater mInflater;
    private List<ContactsModel> contactsModels;
    private DeviceModel mDeviceModel;
    private String deviceId = "";
    
	public ContactsAdapter(Context context, DeviceModel model, List<ContactsModel> list, String deviceId) {
		mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDeviceModel = model;
        contactsModels = list;
        this.deviceId = deviceId;
	}
	
	@Override
	public int getViewTypeCount() {
		return 10;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The type depends only on position, so row 0 is a header whatever its model holds, and
		// recycled views match the holder class they were created with.
		return position == 0 ? TYPE_GROUP : TYPE_CONTACTS;
	}
	
	@Override
	public int getCount() {
		return contactsModels.size();
	}

	@Override
	public Object getItem(int position) {
		return contactsModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		GroupHolder groupHolder = null;
		ContactsHolder holder = null;
		if (convertView == null) {
			if (type == TYPE_GROUP) {
				convertView = mInflater.inflate(R.layout.item_contacts_group, null);
				groupHolder = new GroupHolder();
				groupHolder.avatar = (ImageView) convertView.findViewById(R.id.cv_avatar);
				groupHolder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
				convertView.setTag(groupHolder);
			} else {
				convertView = mInflater.inflate(R.layout.item_contacts, null);
				holder = new ContactsHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.cv_avatar);
				holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname);
				// TextView applies this filter in setText, so remark names longer than
				// Constant.NICKNAME_MAX characters are cut short.
				holder.nicknameText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Constant.NICKNAME_MAX) });
				holder.mobileText = (TextView) convertView.findViewById(R.id.tv_mobile);
				holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_type);
				convertView.setTag(holder);
			}
		} else {
			if (type == TYPE_GROUP) {
				groupHolder = (GroupHolder) convertView.getTag();
			} else {
				holder = (ContactsHolder) convertView.getTag();
			}
		}
		
		ContactsModel model = contactsModels.get(position);
		String contactsId = model.getContactsId();
		if (type == TYPE_GROUP) {
			groupHolder.nicknameText.setText(R.string.FamilyCircle);
		} else {
			// Matching this one fixed number replaces the displayed number with a slogan string
			// and hides both icons.
			boolean isSpecialContact = model.showtPhone().equals("+33199000000");
			holder.nicknameText.setText(model.gettRemarkName());
			holder.mobileText.setText(isSpecialContact ? mContext.getString(R.string.thekeys_slogan) : model.showtPhone());
			if (isSpecialContact) {
				holder.typeIcon.setVisibility(View.INVISIBLE);
				// The phone icon is looked up each time and set both visible and gone, because a
				// recycled row may carry the other state.
				convertView.findViewById(R.id.iv_phone).setVisibility(View.GONE);
				XImageLoader.displayUserAvatar(holder.avatar, contactsId);
			} else {
				convertView.findViewById(R.id.iv_phone).setVisibility(View.VISIBLE);
				// With no contact id there is no type icon and the avatar loader is given an empty
				// id.
				if (StringUtil.isEmpty(contactsId)) {
					holder.typeIcon.setVisibility(View.INVISIBLE);
					XImageLoader.displayUserAvatar(holder.avatar, "");
				} else {
					holder.typeIcon.setVisibility(View.VISIBLE);
					int iconType = StringUtil.getContactsType(contactsId);
					if (iconType == Constant.ContactsType.MOBILE.getCode()) {
						holder.typeIcon.setBackgroundResource(R.drawable.icon_account_type_phone);
					} else if (iconType == Constant.ContactsType.USER.getCode()) {
						// Requires a non-null device model whenever a contact has the user type.
						if (mDeviceModel.adminId.equals(contactsId)) {
							holder.typeIcon.setBackgroundResource(R.drawable.icon_account_type_manager);
						} else {
							holder.typeIcon.setBackgroundResource(R.drawable.icon_account_type_user);
						}
					} else {
						// Position 1, the first contact after the header, gets the bound-device
						// icon; later non-mobile, non-user contacts get the watch icon.
						if (position == 1) {
							holder.typeIcon.setBackgroundResource(R.drawable.icon_account_type_binddev);
						} else {
							holder.typeIcon.setBackgroundResource(R.drawable.icon_account_type_watch);
						}
					}
					XImageLoader.displayUserAvatar(holder.avatar, contactsId);
				}
			}
		}
		
		Log.i(TAG, "--------------id = " + model.getId() + "---contactsId = " + contactsId);
		
		return convertView;
	}
	
	/**
	 * Replaces both references without calling notifyDataSetChanged, so the caller must refresh
	 * the list.
	 */
	public void setData(DeviceModel model, List<ContactsModel> list) {
		mDeviceModel = model;
		contactsModels = list;
	}
	
	class GroupHolder {
		ImageView avatar;
		TextView nicknameText;
	}

		
	class ContactsHolder {
		ImageView avatar;
		TextView nicknameText;
		TextView mobileText;
		ImageView typeIcon;
	}
}
