/*
 * Models a signed-in account that fills itself from a JSON string through JsonUtil in API mode and
 * writes itself back through the same helper. Its two date fields are handed out only as copies.
 * The nested Auth type ties the account to one login provider and derives a profile-image link, a
 * profile-page link and a styled label from the provider type and uid. MOCK and NULL_USER are
 * ready-made instances built through the protected constructor.
 */
package com.zalrotix.seoulbus.api.models;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import util.JsonUtil;
import com.zalrotix.seoulbus.models.interfaces.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class User implements JSONSerializable {

	@JsonProperty("_id")
	private String id;

	private String name;

	private String profileImgUrl;

	private List<Auth> auth;

	/**
	 * Read by isPaymentValid directly, and otherwise exposed only as a copy.
	 */
	private Date paymentExpireTime;
	
	/**
	 * This class has no setter for this field, so it is read only through the copying getter
	 * below.
	 */
	private Date locationTermsAcceptedTime;

	/**
	 * Anonymous subclass with an instance initializer, because the no-argument constructor is
	 * protected; it presets an empty id and a fixed display name.
	 */
	public static final User MOCK = new User() {

		{
			setId("");
			setName("Emiya Mulzomdao");
		}
	};

	/**
	 * Placeholder with empty id and name, so callers can hold a non-null User when no account is
	 * present.
	 */
	public static final User NULL_USER = new User() {

		{
			setId("");
			setName("");
		}
	};

	/**
	 * Used by the anonymous subclasses above; it leaves every field null.
	 */
	protected User() {
	}

	/**
	 * Parses the credential JSON into this same instance, so any field absent from the JSON stays
	 * null.
	 */
	public User(String credential) {
		JsonUtil.readInto(JsonUtil.JsonMode.API, credential, this);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProfileImgUrl() {
		return profileImgUrl;
	}

	public void setProfileImgUrl(String profileImgUrl) {
		this.profileImgUrl = profileImgUrl;
	}

	public List<Auth> getAuth() {
		return auth;
	}

	public void setAuth(List<Auth> auth) {
		this.auth = auth;
	}

	/**
	 * Returns a fresh Date so callers cannot change the stored instant; null stays null.
	 */
	public Date getPaymentExpireTime() {
		if (paymentExpireTime == null) {
			return null;
		} else {
			return new Date(paymentExpireTime.getTime());
		}
	}

	/**
	 * True only when a time is set and lies strictly after the current clock; an expiry equal to
	 * now counts as expired.
	 */
	public boolean isPaymentValid() {
		return (paymentExpireTime != null && paymentExpireTime.after(new Date()));
	}
	
	public Date getLocationTermsAcceptedTime() {
		if (locationTermsAcceptedTime == null) {
			return null;
		} else {
			return new Date(locationTermsAcceptedTime.getTime());
		}
	}

	/**
	 * Copies the argument; a null argument is stored as Date(0), so afterwards the getter returns
	 * the epoch rather than null and isPaymentValid is false.
	 */
	public void setPaymentExpireTime(Date paymentExpireTime) {
		this.paymentExpireTime = new Date(paymentExpireTime != null ? paymentExpireTime.getTime() : 0);
	}

	@Override
	public String serialize() {
		return JsonUtil.toJson(JsonUtil.JsonMode.API, this);
	}

	/**
	 * One login method of the user: type holds one of the TYPE_ constants and uid the account id
	 * within that provider.
	 */
	public static class Auth implements JSONSerializable {

		private String type;

		private String uid;

		public static final String TYPE_FACEBOOK = "facebook";

		public static final String TYPE_TWITTER = "twitter";

		public static final String TYPE_GOOGLE = "google";

		public static final String TYPE_EMAIL = "email";

		protected Auth() {
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		@JsonIgnore
		public String getAuthProfileImgUrl() {
			if (TYPE_FACEBOOK.equals(type)) {
				return "https://graph.facebook.com/" + uid + "/picture?width=110&height=110";
			} else if (TYPE_GOOGLE.equals(type)) {
				return "https://plus.google.com/s2/photos/profile/" + uid + "?sz=110";
			} else {
				return null;
			}
		}

		/**
		 * Email uids are shown plain; every other type is shrunk to 80% size and coloured gray
		 * across the whole uid.
		 */
		@JsonIgnore
		public Spannable getAuthDesc() {
			SpannableString ss;
			if (TYPE_EMAIL.equals(type)) {
				ss = new SpannableString(uid);
			} else {
				ss = new SpannableString(uid);
				ss.setSpan(new RelativeSizeSpan(0.8f), 0, uid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(Color.GRAY), 0, uid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return ss;
		}

		/**
		 * Builds a profile page link for facebook, google and twitter; email and unknown types
		 * return null.
		 */
		@JsonIgnore
		public String getProfileUrl() {
			if (TYPE_FACEBOOK.equals(type)) {
				return "https://www.facebook.com/" + uid;
			} else if (TYPE_GOOGLE.equals(type)) {
				return "https://plus.google.com/" + uid;
			} else if (TYPE_TWITTER.equals(type)) {
				return "https://twitter.com/intent/user?user_id=" + uid;
			} else {
				return null;
			}
		}

		@Override
		public String serialize() {
			return JsonUtil.toJson(JsonUtil.JsonMode.API, this);
		}
	}
}
