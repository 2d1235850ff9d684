package inquiry;

import android.net.Uri;
import android.os.Build;

import com.zalrotix.seoulbus.application.GlobalApplication;

/**
 * Address of the customer-service inquiry form, with the app version and device it prefills.
 */
public final class InquiryUrls {

    private static final String INQUIRY_URL = "https://service.transit.example/cs/inquiries/new?category=121";

    private InquiryUrls() {}

    public static String getInquiryUrl() {
        return Uri.parse(INQUIRY_URL).buildUpon()
                .appendQueryParameter("appVersion", GlobalApplication.getInstance().getVersionName())
                .appendQueryParameter("os", "Android " + Build.VERSION.RELEASE)
                .appendQueryParameter("model", Build.MODEL)
                .build().toString();
    }
}
