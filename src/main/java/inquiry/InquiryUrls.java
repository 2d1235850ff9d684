package inquiry;

import android.net.Uri;
import android.os.Build;

import com.zalrotix.seoulbus.application.GlobalApplication;

import api.ApiUrls;

/**
 * Address of the customer-service inquiry form, with the app version and device it prefills.
 */
public final class InquiryUrls {

    private InquiryUrls() {}

    public static String getInquiryUrl() {
        return Uri.parse(ApiUrls.INQUIRY_URL).buildUpon()
                .appendQueryParameter("appVersion", GlobalApplication.getInstance().getVersionName())
                .appendQueryParameter("os", "Android " + Build.VERSION.RELEASE)
                .appendQueryParameter("model", Build.MODEL)
                .build().toString();
    }
}
