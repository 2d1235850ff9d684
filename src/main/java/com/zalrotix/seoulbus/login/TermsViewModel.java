package com.zalrotix.seoulbus.login;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zalrotix.seoulbus.common.EventWrapper;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * State of the older sign-up terms screen (TermsAndConditionsActivity): the service, privacy and
 * location items, the derived all-agree and confirm flags, and the screen's click events.
 */
public final class TermsViewModel extends ViewModel {

  /** What the user clicked; the activity's ClickEventHandler acts on each. */
  public enum ClickEvent {
    CLICK_ALL_AGREE,
    CLICK_SERVICE,
    CLICK_PRIVACY,
    CLICK_LOCATION,
    CLICK_CONFIRM,
    CLICK_SERVICE_MORE_DETAIL,
    CLICK_PRIVACY_MORE_DETAIL,
    CLICK_LOCATION_MORE_DETAIL,
    CLICK_BACK
  }

  /**
   * One term on the screen. Changing its agreement posts it again to the item it stands in, so the
   * observers of service(), privacy() and location() see every change.
   */
  public final class AgreementItem {
    private final String title;
    private boolean agreed;
    private final String message;
    private final boolean mandatory;
    /** The page of the term; none by default. */
    private final String url;

    public AgreementItem(String title, boolean agreed, String message, boolean mandatory, String url) {
      this.title = title;
      this.agreed = agreed;
      this.message = message;
      this.mandatory = mandatory;
      this.url = url;
    }

    /** Bit 16 of mask: url takes its default (none). */
    public AgreementItem(String title, boolean agreed, String message, boolean mandatory, String url,
                         int mask, DefaultConstructorMarker marker) {
      this(title, agreed, message, mandatory, (mask & 16) != 0 ? null : url);
    }

    public String getTitle() {
      return title;
    }

    public String getMessage() {
      return message;
    }

    public boolean isMandatory() {
      return mandatory;
    }

    public boolean isAgreed() {
      return agreed;
    }

    public void setAgreed(boolean agreed) {
      this.agreed = agreed;
      for (MutableLiveData<AgreementItem> item : new MutableLiveData[] {service, privacy, location}) {
        if (item.getValue() == this) {
          item.setValue(this);
        }
      }
    }
  }

  private final MutableLiveData<Boolean> allAgreed = new MutableLiveData<>();
  private final MutableLiveData<AgreementItem> service = new MutableLiveData<>();
  private final MutableLiveData<AgreementItem> privacy = new MutableLiveData<>();
  private final MutableLiveData<AgreementItem> location = new MutableLiveData<>();
  private final MutableLiveData<Boolean> confirm = new MutableLiveData<>();
  private final MutableLiveData<EventWrapper<ClickEvent>> clickEvents = new MutableLiveData<>();
  private final List<AgreementItem> agreementItems = new ArrayList<>();

  public MutableLiveData<Boolean> allAgreed() {
    return allAgreed;
  }

  public MutableLiveData<AgreementItem> service() {
    return service;
  }

  public MutableLiveData<AgreementItem> privacy() {
    return privacy;
  }

  public MutableLiveData<AgreementItem> location() {
    return location;
  }

  /** true when every mandatory item is agreed. */
  public MutableLiveData<Boolean> confirm() {
    return confirm;
  }

  public MutableLiveData<EventWrapper<ClickEvent>> clickEvents() {
    return clickEvents;
  }

  public List<AgreementItem> agreementItems() {
    return agreementItems;
  }

  public Boolean toggle(Boolean value) {
    return value == null ? null : !value;
  }

  /** all-agree follows the items: true when each of them is agreed. */
  public void updateAllAgreed() {
    boolean all = true;
    for (AgreementItem item : agreementItems) {
      all = all && item.isAgreed();
    }
    allAgreed.setValue(all);
  }

  public void updateConfirm() {
    boolean mandatoryAgreed = true;
    for (AgreementItem item : agreementItems) {
      if (item.isMandatory()) {
        mandatoryAgreed = mandatoryAgreed && item.isAgreed();
      }
    }
    confirm.setValue(mandatoryAgreed);
  }
}
