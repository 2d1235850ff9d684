/*
 * Builds a developer screen that shows the device id, the session user id and token, the stored
 * promotions, and a set of debug flags and theme overrides. Tapping a row either copies a shown
 * value to the clipboard, flips or cycles a flag in DevPreferences, resets a one-time flag in
 * AppPreferences, logs out, or inserts test favorites. Any action that changes a shown value then
 * calls refreshViews, which re-reads every source and rewrites all the labels. refreshViews uses
 * the label fields that registerView fills, so it must not run before those lookups.
 */
package com.zalrotix.seoulbus.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.AnalyticsTracker;
import util.ToastUtils;
import com.zalrotix.seoulbus.common.DebugInfo;
import com.zalrotix.seoulbus.common.UserSession;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.model.api.Promotion;
import com.zalrotix.seoulbus.model.domain.Bus;
import com.zalrotix.seoulbus.model.domain.BusStop;
import com.zalrotix.seoulbus.model.domain.Region;
import com.zalrotix.seoulbus.storage.prefs.DevPreferences;

import prefs.AppPreferences;
import prefs.LatestVersionInfo;
import x0.FavoriteRepository;

import java.util.List;

/**
 * Activity for the layout activity_dev; it keeps no state of its own beyond the cached label
 * views, and each value shown is read again from preferences or the session on every refresh.
 */
public class DevActivity extends BaseActivity {

    /**
     * This label and the next two are read back by the copy handlers, so what gets copied is
     * exactly the text the last refresh put there.
     */
    TextView clientIdView = null;

    TextView suidView = null;

    TextView authTokenView = null;

    /**
     * The remaining labels are written only by refreshViews.
     */
    private TextView promotionView = null;

    private TextView traceView = null;

    private TextView serverSelectView = null;

    private TextView randomBusTypeView = null;

    private TextView themeInfoView = null;

    private TextView snowingView = null;

    private TextView newYearView = null;

    private TextView xMasView = null;

    private TextView outdateOptionalView = null;

    private TextView logS2View = null;

    @Override
    protected void preSetContentView() {

    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_dev;
    }

    @Override
    protected void registerView() {
        // Each lookup casts to TextView, so each id must name a TextView in activity_dev or the
        // cast throws; a missing id leaves the field null and the first refresh fails on it.
        this.clientIdView = (TextView) findViewById(R.id.client_id);
        this.suidView = (TextView) findViewById(R.id.suid);
        this.authTokenView = (TextView) findViewById(R.id.auth_token);
        this.promotionView = (TextView) findViewById(R.id.promotion);
        this.traceView = (TextView) findViewById(R.id.trave_get_on);
        this.serverSelectView = (TextView) findViewById(R.id.server_select);
        this.randomBusTypeView = (TextView) findViewById(R.id.random_bus_type);
        this.themeInfoView = (TextView) findViewById(R.id.theme_info);
        this.snowingView = (TextView) findViewById(R.id.snowing);
        this.newYearView = (TextView) findViewById(R.id.new_year);
        this.xMasView = (TextView) findViewById(R.id.x_mas);
        this.outdateOptionalView = (TextView) findViewById(R.id.outdate_optional);
        this.logS2View = (TextView) findViewById(R.id.log_s2);
    }

    @Override
    protected void onInitCreated(Bundle bundle) {
        // Listeners are bound first, then the labels get their first fill from the stored state.
        bindClickListeners();
        refreshViews();
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    protected boolean useBottomBanner() {
        // Returns false, so the base activity's bottom-banner option is off for this screen.
        return false;
    }

    @Override
    public String getScreenName() {
        return "DevMode";
    }

    private void bindClickListeners() {
        // The click target is the wrapping row, but the copied text comes from the inner label;
        // when logged out, refreshViews leaves the suid and token labels blank, so those rows copy
        // an empty string.
        findViewById(R.id.client_id_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard("clientId", String.valueOf(clientIdView.getText()));
            }
        });

        findViewById(R.id.suid_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard("suid", String.valueOf(suidView.getText()));
            }
        });

        findViewById(R.id.auth_token_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard("authtoken", String.valueOf(authTokenView.getText()));
            }
        });

        findViewById(R.id.promotion_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the session (user id and token) and drops the promotions, then redraws. The
                // suid and token labels are cleared by refreshViews once logged out.
                UserSession.instance.logout();
                LatestVersionInfo.setPromotions(null);
                refreshViews();
            }
        });

        findViewById(R.id.trace_get_on_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read, negate, write, then redraw so the label shows the new true or false; the
                // same pattern serves the S2 log, random bus type and location-terms flags.
                DevPreferences.setTraceGetOn(!DevPreferences.isTraceGetOn());
                refreshViews();
            }
        });

        findViewById(R.id.log_s2_graph).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevPreferences.setS2GraphLog(!DevPreferences.isS2GraphLog());
                refreshViews();
            }
        });


        findViewById(R.id.server_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list position becomes the stored server index: Default is 0, Alpha 1, Beta
                // 2, matching refreshViews, which shows 1 as alpha, 2 as beta and anything else as
                // default.
                String[] servers = {"Default", "Alpha", "Beta"};

                MaterialDialog.Builder builder = new MaterialDialog.Builder(DevActivity.this);
                builder.items(servers);
                builder.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The index is stored and the labels redrawn before analytics is
                        // initialised again with this activity.
                        DevPreferences.setServer(which);
                        refreshViews();
                        AnalyticsTracker.init(DevActivity.this);
                    }
                });
                builder.show();
            }
        });

        findViewById(R.id.thought_bubble_flag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No label shows this flag, so there is no refresh; the toast is the only
                // feedback. The next two handlers and the banner-id reset work the same way.
                AppPreferences.setThoughtBubbleFlag(0);
                ToastUtils.show("CLEARED");
            }
        });

        findViewById(R.id.random_bus_type_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevPreferences.setRandomBusType(!DevPreferences.isRandomBusType());
                refreshViews();
            }
        });

        findViewById(R.id.clear_edit_linked_bus_popup_flag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setEditLinkedBusPopupFlag(false);
                ToastUtils.show("CLEARED");
            }
        });

        findViewById(R.id.clear_tts_suggestion_flag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setTtsSuggestionFlag(false);
                ToastUtils.show("CLEARED");
            }
        });

        findViewById(R.id.insert_service_unverifed_buses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops before any insert when adding four would pass the limit; for example, with
                // a limit of 20, holding 17 favorites gives 21 > 20 and nothing is added.
                if (FavoriteRepository.getFavorites(true).size() + 4 > FavoriteRepository.MAX_FAVORITES) {
                    ToastUtils.show("즐겨찾기 너무 많음");
                    return;
                }


                // All test data is built in memory here with fixed ids and names; only the add
                // calls below hand it to the repository.
                Region regionSeoul = new Region();
                regionSeoul.setCode("I");
                regionSeoul.setName1("서울");

                Region regionIncheon = new Region();
                regionIncheon.setCode("K");
                regionIncheon.setName1("인천");

                BusStop seoulStop = new BusStop();
                seoulStop.setName("광화문.금호아시아나본관앞 (있음)");
                seoulStop.setId("11010531023");
                seoulStop.setDirection("종로1가");

                BusStop seoulStopWrong = new BusStop();
                seoulStopWrong.setName("그린팩토리앞 (없음)");
                seoulStopWrong.setId("99999991");
                seoulStopWrong.setDirection("오호");

                BusStop unserviceStop = new BusStop();
                unserviceStop.setName("버블7정류장 (없음)");
                unserviceStop.setId("999991234");
                unserviceStop.setDirection("대출부도");


                Bus seoulBus = new Bus();
                seoulBus.setId("1100061519");
                seoulBus.setName("160(있음)");
                seoulBus.setType("0101");
                seoulBus.setSimpleName("160");
                seoulBus.setRegion(regionSeoul);

                Bus incheonBus = new Bus();
                incheonBus.setId("B9488");
                incheonBus.setName("63(미정차)");
                incheonBus.setType("0101");
                incheonBus.setRegion(regionIncheon);

                Bus unserviceBus = new Bus();
                unserviceBus.setId("999912345");
                unserviceBus.setName("999(없음)");
                unserviceBus.setType("0102");
                unserviceBus.setSimpleName("999(없음)");
                unserviceBus.setRegion(regionSeoul);


                // Each of the three buses is paired with each of the two stops, six pair entries
                // in all; each stop's first pair passes the stop name as its last argument and the
                // others pass null.
                FavoriteRepository.add(seoulStop, seoulBus, 88, seoulStop.getName());
                FavoriteRepository.add(seoulStop, incheonBus, 9, null);
                FavoriteRepository.add(seoulStop, unserviceBus, 10, null);

                FavoriteRepository.add(seoulStopWrong, seoulBus, 88, seoulStopWrong.getName());
                FavoriteRepository.add(seoulStopWrong, incheonBus, 88, null);
                FavoriteRepository.add(seoulStopWrong, unserviceBus, 88, null);

                // The unserviced bus and stop are also added on their own, as a line and a stop.
                FavoriteRepository.add(unserviceBus, unserviceBus.getName());
                FavoriteRepository.add(unserviceStop, unserviceStop.getName());


                ToastUtils.show("INSERTED AND SYNCED!");
            }
        });

        // theme flags cycle NONE(-1) -> OFF(0) -> ON(1) -> NONE(-1)
        findViewById(R.id.snowing_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From ON, 1 + 1 = 2 exceeds 1 and wraps to -1; from NONE, -1 + 1 = 0 gives OFF. A
                // stored value below -1 only climbs by one per tap until it reaches the cycle. The
                // Christmas and new-year handlers repeat this.
                int value = DevPreferences.getSnowing() + 1;
                DevPreferences.setSnowing(value > 1 ? -1 : value);

                refreshViews();
            }
        });

        findViewById(R.id.x_mas_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = DevPreferences.getXMas() + 1;
                DevPreferences.setXMas(value > 1 ? -1 : value);

                refreshViews();
            }
        });

        findViewById(R.id.new_year_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = DevPreferences.getNewYear() + 1;
                DevPreferences.setNewYear(value > 1 ? -1 : value);

                refreshViews();
            }
        });

        findViewById(R.id.clear_bottom_banner_id_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting -1 here is the reset; the toast confirms it and no label changes.
                AppPreferences.setBottomBannerId(-1);
                ToastUtils.show("CLEARED!!");
            }
        });

        findViewById(R.id.outdate_optional_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevPreferences.setOutdateOptional(!DevPreferences.isOutdateOptional());
                refreshViews();
            }
        });
    }

    final void refreshViews() {
        // Always rewritten, whether or not a user is logged in.
        clientIdView.setText(AppPreferences.getDeviceUuid());

        // When logged out these two labels are cleared.
        if (UserSession.instance.isLoggedIn()) {
            suidView.setText(String.valueOf(UserSession.instance.getUserId()));
            authTokenView.setText(UserSession.instance.getAuthToken());
        } else {
            suidView.setText("");
            authTokenView.setText("");
        }

        // Each promotion becomes five lines: id, mission name, completed flag, server-marked flag,
        // and a divider; two promotions give ten lines. A null or empty list shows a single
        // no-event message instead.
        StringBuilder sb = new StringBuilder();
        List<Promotion> promotions = LatestVersionInfo.getPromotions();
        if (promotions == null || promotions.size() < 1) {
            sb.append("진행 중인 이벤트 없음");
        } else {
            for (int i = 0; i < promotions.size(); i++) {
                Promotion promotion = promotions.get(i);
                sb.append(promotion.getId()).append("\n");
                sb.append(promotion.getMissionName()).append("\n");
                sb.append(promotion.isCompleted()).append("\n");
                sb.append(promotion.isServerMarked()).append("\n");
                sb.append("-------------------").append("\n");
            }
        }
        promotionView.setText(sb.toString());
        // These two labels print the raw boolean, so they read true or false after the prefix.
        traceView.setText("승차알람 > 추적기: " + DevPreferences.isTraceGetOn());
        logS2View.setText("S2 GRAPH 로그 보기: " + DevPreferences.isS2GraphLog());

        if (!TextUtils.equals("real", "sandbox")) {
            findViewById(R.id.server_wrap).setVisibility(View.GONE);
        } else {
            switch (DevPreferences.getServer()) {
                case 1:
                    serverSelectView.setText("SERVER: APLHA");
                    break;
                case 2:
                    serverSelectView.setText("SERVER: BETA");
                    break;
                default:
                    serverSelectView.setText("SERVER: DEFAULT");
                    break;
            }
        }

        // Unlike the two labels above, this flag is shown as ON or OFF.
        if (DevPreferences.isRandomBusType()) {
            randomBusTypeView.setText("버스상세 > 버스타입 무작위: ON");
        } else {
            randomBusTypeView.setText("버스상세 > 버스타입 무작위: OFF");
        }

        // The theme summary is whatever DebugInfo's toString returns.
        themeInfoView.setText(DebugInfo.getInstance().toString());
        // Only -1, 0 and 1 have labels; any other stored value matches no branch and the label
        // keeps its previous text. The Christmas and new-year labels below follow the same rule.
        if (DevPreferences.getSnowing() == -1) {
            snowingView.setText("눈내리기: NONE");
        } else {
            if (DevPreferences.getSnowing() == 0) {
                snowingView.setText("눈내리기: OFF");
            } else if (DevPreferences.getSnowing() == 1) {
                snowingView.setText("눈내리기: ON");
            }
        }

        if (DevPreferences.getXMas() == -1) {
            xMasView.setText("크리스마스 테마: NONE");
        } else {
            if (DevPreferences.getXMas() == 0) {
                xMasView.setText("크리스마스 테마: OFF");
            } else if (DevPreferences.getXMas() == 1) {
                xMasView.setText("크리스마스 테마: ON");
            }
        }

        if (DevPreferences.getNewYear() == -1) {
            newYearView.setText("신년 테마: NONE");
        } else {
            if (DevPreferences.getNewYear() == 0) {
                newYearView.setText("신년 테마: OFF");
            } else if (DevPreferences.getNewYear() == 1) {
                newYearView.setText("신년 테마: ON");
            }
        }

        // Like the random bus type label, this one is shown as ON or OFF.
        if (DevPreferences.isOutdateOptional()) {
            outdateOptionalView.setText("위치약관 > 재동의 묻기: ON");
        } else {
            outdateOptionalView.setText("위치약관 > 재동의 묻기: OFF");
        }
    }

    final void copyToClipboard(String labelText, String value) {
        // The label text names the clip and the value is stored as plain text, replacing the
        // current primary clip; the toast follows every copy, even of an empty value.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(labelText, value);
        clipboard.setPrimaryClip(clip);
        ToastUtils.show("copied to clipboard!");
    }

}
