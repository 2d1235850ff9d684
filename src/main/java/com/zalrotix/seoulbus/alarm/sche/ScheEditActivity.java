/*
 * Lets the user create a new bus-arrival alarm, or edit one passed in as JSON, and then sends it
 * to the server. loadScheFromIntent sets the mode: a parsed sche means edit and null means create,
 * and setupPickers, isModified and saveSche all branch on that field. The chosen bus, stop and
 * order come either from that sche or from ScheSelectFavoriteActivity through onActivityResult,
 * while the pickers and weekdaySelected hold the time and the repeat days. updateViews redraws
 * from these fields after each change, and both the done button and the back press lead into
 * saveSche, which closes the screen only after its request succeeds.
 */
package com.zalrotix.seoulbus.alarm.sche;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.AnalyticsLogger;
import com.zalrotix.seoulbus.common.base.BaseActivity;
import com.zalrotix.seoulbus.common.view.NumberPickerView;
import com.zalrotix.seoulbus.http.task.Announcer;
import com.zalrotix.seoulbus.http.task.ScheUpdateTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.Sche;
import com.zalrotix.seoulbus.storage.model.FavoriteBusItem;
import com.zalrotix.seoulbus.storage.model.FavoriteBusStopItem;

import dialog.Dialog2;
import com.afollestad.materialdialogs.DialogAction;

import util.DialogHelper;
import util.JsonUtil;
import util.Logger;
import util.ResourceUtils;
import util.ToastUtils;

import callback.ArrivalCallback;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScheEditActivity extends BaseActivity {
    /**
     * Index 0 is Sunday and 6 is Saturday; weekdaySelected and the bit positions in getWeekdayBits
     * use the same index, and registerView fills all seven entries.
     */
    private TextView[] dayViews                = new TextView[7];
    private NumberPickerView hourPicker        = null;
    private NumberPickerView minutePicker      = null;
    private NumberPickerView meridiemPicker    = null;
    private ViewGroup doneButton               = null;
    private ViewGroup selectFavoriteButton     = null;
    private TextView repeatText                = null;
    private ViewGroup favoriteInfoWrap         = null;

    private FavoriteBusStopItem selectedBusStop = null;
    private FavoriteBusItem selectedBus        = null;
    /**
     * Null until a favorite is chosen; together with selectedBus and selectedBusStop it decides
     * hasFavoriteSelected.
     */
    private Integer selectedOrder              = null;
    private boolean[] weekdaySelected          = new boolean[7];
    /**
     * The alarm being edited, or null when a new one is being created; saveSche overwrites its
     * fields in place when updating.
     */
    private Sche sche                          = null;

    /**
     * The time is zero-padded to four digits, so 730 is logged as "0730"; Repeat-Type is "true"
     * when any weekday bit is set. A null sche logs nothing.
     */
    private void logScheEvent(String eventId, Sche sche) {
        if (sche == null) return;
        Map<String, String> event = new HashMap<>();
        event.put("Time", String.format(Locale.getDefault(), "%04d", sche.getTime()));
        event.put("Repeat-Type", (sche.getWeekday() > 0) ? "true" : "false");
        AnalyticsLogger.logEvent(eventId, event);
    }

    /**
     * Handles the back press with three outcomes: without a favorite nothing can be saved, so the
     * screen closes; with a favorite and unsaved changes the user is asked whether to save;
     * otherwise the screen closes directly.
     */
    private void confirmExit() {
        // 즐겨찾기가 없으므로 편집을 취소한다.
        if (!hasFavoriteSelected()) {
            finish();
            // 즐겨찾기는 선택했고 내용이 수정된 경우
        } else if (isModified()) {
            // 변경된 경우
            Dialog2.DialogBuilder builder = DialogHelper.createConfirmDialog(0,
                    R.string.sche_apply_modification_message,
                    R.string.sche_apply_modification_yes,
                    R.string.sche_apply_modification_no,
                    // save sche and exit
                    new Dialog2.DialogClickListener() {
                        @Override
                        public void onClick(Dialog2 dialog, DialogAction action) {
                            // saveSche starts its request asynchronously and finishes the
                            // screen once the request succeeds.
                            saveSche();
                        }
                    },
                    // exit without save
                    new Dialog2.DialogClickListener() {
                        @Override
                        public void onClick(Dialog2 dialog, DialogAction action) {
                            finish();
                        }
                    },
                    null
            );
            // If the helper returns no builder, no dialog appears and the screen stays open.
            if (builder != null) builder.show();
        } else {
            // 즐겨찾기는 설정했고 변경도 안됬음
            finish();
        }
    }

    /**
     * Packs the pickers into an HHMM value on a 24-hour clock, where a meridiem value above 0 adds
     * 12 hours. For example, meridiem 1, hour 3 and minute 5 give (1 * 12 + 3) * 100 + 5 = 1505,
     * and hour 0 with meridiem 1 gives 1200.
     */
    private short getSelectedTime() {
        int h = meridiemPicker.getValue() > 0 ? 1 : 0;
        h = h * 12 + hourPicker.getValue();
        int m = minutePicker.getValue();
        return (short) (h * 100 + m);
    }

    /**
     * 선택된 요일을 비트로 표현해 반환한다.
     * @return 비트 표현
     */
    private byte getWeekdayBits() {
        // Bit i is set when weekdaySelected[i] is true, with Sunday as bit 0, so choosing Monday
        // and Wednesday gives binary 1010 = 10. Only seven bits are used, so the byte stays
        // between 0 and 127.
        byte n = 0;
        for (int i = 0; i < weekdaySelected.length; i++) {
            if (weekdaySelected[i]) {
                n = (byte) (n | (0x01 << i));
            }
        }
        return n;
    }

    /**
     * Reads the alarm to edit from the "ES" extra and fills the selection fields from it. When the
     * extra is absent or cannot be parsed, sche is reset to null and the screen acts as a new
     * alarm; fields assigned before the failure keep their values.
     */
    private void loadScheFromIntent() {
        Intent intent = getIntent();
        try {
            this.sche = JsonUtil.fromJson(intent.getStringExtra("ES"), Sche.class);
            this.selectedBus = new FavoriteBusItem();
            this.selectedBus.setId(sche.getBusId());
            this.selectedBus.setName(sche.getBusName());
            this.selectedBus.setTypeId(sche.getBusType());
            this.selectedBusStop = new FavoriteBusStopItem();
            this.selectedBusStop.setId(sche.getBusStopId());
            this.selectedBusStop.setName(sche.getBusStopName());
            this.selectedOrder = sche.getOrder();
            this.weekdaySelected = sche.getWeekdayBitArray();
        } catch (Exception e) {
            this.sche = null;
        }
    }

    /**
     * Compares the current selection with the loaded alarm one field at a time and returns true at
     * the first difference. A new alarm always counts as modified. Any exception during the
     * comparison, such as one from a null selectedOrder, makes it return false.
     */
    private boolean isModified() {
        // sche가 없는 경우 새 알람임.
        if (this.sche == null) return true;
        try {
            // id가 같지 않으면 즐겨찾기를 바꾼 것임.
            if (!TextUtils.equals(this.sche.getBusId(), this.selectedBus.getId()))
                return true;
            if (!TextUtils.equals(this.sche.getBusStopId(), this.selectedBusStop.getId()))
                return true;
            // Comparing intValue results compares the numbers themselves, not the two Integer
            // object references.
            if (this.sche.getOrder().intValue() != this.selectedOrder.intValue()) return true;
            if (getSelectedTime() != this.sche.getTime()) return true;
            if (getWeekdayBits() != this.sche.getWeekday()) return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Sets the picker ranges, attaches tap-to-type dialogs for hour and minute, and then loads the
     * starting time. It reads sche, so loadScheFromIntent must run first.
     */
    private void setupPickers() {
        meridiemPicker.setMinValue(0);
        meridiemPicker.setMaxValue(1);
        hourPicker.setMinValue(0);
        // Hours run from 0 to 11 and the meridiem picker supplies the half of the day, so 12
        // o'clock is held as hour 0.
        hourPicker.setMaxValue(11);

        hourPicker.setOnValueClickListener(new NumberPickerView.OnValueClickListener() {
            @Override
            public void onClick(boolean selected, int value, String string) {
                // Only a tap on the value that is already selected opens the input dialog.
                if (!selected) return;
                Dialog2 dialog = DialogHelper.createInputDialog(
                        ResourceUtils.getString(R.string.hours_setting), string,
                        new DialogHelper.InputCallback() {
                    @Override
                    public boolean validate(String string) {
                        try {
                            Integer val = Integer.parseInt(string.trim());
                            // Accepts the 12-hour clock values 1 to 12; anything else, including
                            // text that is not a number, is reported invalid.
                            if (val >= 1 && val <= 12) return true;
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                        return false;
                    }

                    @Override
                    public void apply(String string) {
                        try {
                            // The modulo turns a typed 12 into 0 to fit the picker's 0 to 11
                            // range, while 1 to 11 are kept as typed.
                            int val = Integer.parseInt(string.trim()) % 12;
                            hourPicker.setValue(val);
                        } catch (Exception e) {
                            // nop
                        }
                    }
                });
                if (dialog != null) {
                    // Asks for the soft keyboard to show as soon as the dialog opens; getWindow
                    // can return null, hence the check.
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
            }
        });

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setOnValueClickListener(new NumberPickerView.OnValueClickListener() {
            @Override
            public void onClick(boolean selected, int value, String string) {
                if (!selected) return;
                Dialog2 dialog = DialogHelper.createInputDialog(
                        ResourceUtils.getString(R.string.minutes_setting), string,
                        new DialogHelper.InputCallback() {
                    @Override
                    public boolean validate(String string) {
                        try {
                            Integer val = Integer.parseInt(string.trim());
                            // Unlike hours, minutes are used as typed, so the accepted range
                            // matches the picker range of 0 to 59.
                            if (val >=0 && val <= 59) return true;
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                        return false;
                    }

                    @Override
                    public void apply(String string) {
                        try {
                            int val = Integer.parseInt(string.trim());
                            minutePicker.setValue(val);
                        } catch (Exception e) {
                            // nop
                        }
                    }
                });
                if (dialog != null) {
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
            }
        });

        // 알람을 변경하는 경우와 새로 생성하는 경우를 구분한다.
        if (sche != null) {
            // Editing starts from the stored time, while a new alarm starts at the current
            // wall-clock time, so 21:07 becomes 2107.
            setSelectedTime(sche.getTime());
        } else {
            GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
            setSelectedTime((short) (now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE)));
        }
    }

    private void setupListeners() {
        // Opens the favorite picker with request code 1004, which onActivityResult checks for.
        this.selectFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScheEditActivity.this,
                        ScheSelectFavoriteActivity.class);
                // 선택된 즐겨찾기를 추가한다.
                if (selectedBus != null && selectedBusStop != null && selectedOrder != null) {
                    Sche tmpSche = new Sche();
                    tmpSche.setBusId(selectedBus.getId());
                    tmpSche.setBusStopId(selectedBusStop.getId());
                    tmpSche.setOrder(selectedOrder);
                    intent.putExtra("ES", tmpSche.serialize());
                }
                startActivityForResult(intent, 1004);
            }
        });

        // One shared listener flips the tapped day in weekdaySelected and in its view's selected
        // state, then refreshes the repeat label through updateViews.
        View.OnClickListener wdListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 ~ 6 0 : 일요일, 6 토요일, 1 : 월요일
                switch (v.getId()) {
                // 일요일
                case R.id.sun:
                    weekdaySelected[0] = !weekdaySelected[0];
                    dayViews[0].setSelected(weekdaySelected[0]);
                    break;
                case R.id.mon:
                    weekdaySelected[1] = !weekdaySelected[1];
                    dayViews[1].setSelected(weekdaySelected[1]);
                    break;
                case R.id.tue:
                    weekdaySelected[2] = !weekdaySelected[2];
                    dayViews[2].setSelected(weekdaySelected[2]);
                    break;
                case R.id.wed:
                    weekdaySelected[3] = !weekdaySelected[3];
                    dayViews[3].setSelected(weekdaySelected[3]);
                    break;
                case R.id.thu:
                    weekdaySelected[4] = !weekdaySelected[4];
                    dayViews[4].setSelected(weekdaySelected[4]);
                    break;
                case R.id.fri:
                    weekdaySelected[5] = !weekdaySelected[5];
                    dayViews[5].setSelected(weekdaySelected[5]);
                    break;
                case R.id.sat:
                    weekdaySelected[6] = !weekdaySelected[6];
                    dayViews[6].setSelected(weekdaySelected[6]);
                    break;
                default:
                    break;
                }
                if (!isFinishing()) {
                    // Click callbacks already run on the main thread, so runOnUiThread runs
                    // updateViews at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews();
                        }
                    });
                }
            }
        };
        // Each entry must be non-null here, so registerView has to have filled all seven day views
        // before this runs.
        for (int day = 0; day < dayViews.length; day++) {
            dayViews[day].setOnClickListener(wdListener);
        }

        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping done with no favorite chosen does nothing, because saveSche returns at
                // its first check.
                saveSche();
            }
        });
    }

    /**
     * An existing alarm is updated in place and sent with ScheUpdateTask; a new one is built
     * fresh, enabled, and sent with Announcer. Both branches show a progress dialog first. It is
     * dismissed on error, on completion, and 300 ms after success, when the screen also closes. On
     * error the screen stays open and shows a toast.
     */
    private synchronized void saveSche() {
        if (!hasFavoriteSelected()) return;
        // 이미 존재하는 알람을 변경하는 경우
        if (this.sche != null) {
            // sche 정보를 변경한다.
            final String previousSche = this.sche.serialize();
            this.sche.setBusId(this.selectedBus.getId());
            this.sche.setBusType(this.selectedBus.getTypeId());
            this.sche.setBusName(this.selectedBus.getName());
            this.sche.setBusStopId(this.selectedBusStop.getId());
            this.sche.setBusStopName(this.selectedBusStop.getName());
            this.sche.setOrder(this.selectedOrder);
            this.sche.setTime(getSelectedTime());
            this.sche.setWeekday(getWeekdayBits());
            // The loaded sche is overwritten in place before the update request. If the request
            // fails, the previous values are restored so isModified still sees the change.
            logScheEvent("KBE-Notification-Edit", this.sche);
            this.showProgressDialog(null);
            new ScheUpdateTask(new ArrivalCallback() {
                @Override
                public void onError(ApiError error) {
                    try {
                        // Replaces sche with a new object parsed from the snapshot; if that parse
                        // fails, the already-changed object is kept.
                        sche = JsonUtil.fromJson(previousSche, Sche.class);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    dismissProgressDialog();
                    ToastUtils.showToast(R.string.request_failed);
                }

                @Override
                public void onSuccess(String json) {
                    // Closing waits 300 ms through mHandler, and the progress dialog is dismissed
                    // again at that point.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            finish();
                        }
                    }, 300);
                }

                @Override
                public void onComplete() {
                    dismissProgressDialog();
                }
            }, this.sche).execute();
        } else {
            // A new alarm is always sent enabled.
            Sche newSche = new Sche();
            newSche.setEnabled(true);
            newSche.setBusId(this.selectedBus.getId());
            newSche.setBusType(this.selectedBus.getTypeId());
            newSche.setBusName(this.selectedBus.getName());
            newSche.setBusStopId(this.selectedBusStop.getId());
            newSche.setBusStopName(this.selectedBusStop.getName());
            newSche.setOrder(this.selectedOrder);
            newSche.setTime(getSelectedTime());
            newSche.setWeekday(getWeekdayBits());
            logScheEvent("KBE-Notification-Add", newSche);
            this.showProgressDialog(null);
            new Announcer(new ArrivalCallback() {
                @Override
                public void onError(ApiError error) {
                    dismissProgressDialog();
                    ToastUtils.showToast(R.string.request_failed);
                }

                @Override
                public void onSuccess(String json) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            finish();
                        }
                    }, 300);
                }

                @Override
                public void onComplete() {
                    dismissProgressDialog();
                }
            }, newSche).execute();
        }
    }

    /**
     * Only the selected state of the button, its text and its divider changes; clicks are not
     * disabled, and saveSche does its own check.
     */
    private void setDoneEnabled(boolean enabled) {
        this.doneButton.setSelected(enabled);
        this.doneButton.findViewById(R.id.done_text).setSelected(enabled);
        this.doneButton.findViewById(R.id.done_divider).setSelected(enabled);
    }

    /**
     * Reverses getSelectedTime. For example, 1505 gives h 15, m 5, meridiem 1 and hour picker 3;
     * 1200 gives hour picker 0 with meridiem 1; 0 sets all three pickers to 0.
     */
    private void setSelectedTime(short time) {
        int h = time / 100;
        int m = time % 100;
        int meridiem = h > 11 ? 1 : 0;
        this.hourPicker.setValue(h % 12);
        this.minutePicker.setValue(m);
        this.meridiemPicker.setValue(meridiem);
    }

    /**
     * Redraws from the fields. With no full favorite, the favorite box becomes invisible but keeps
     * its layout space. The day views mirror weekdaySelected, and the repeat label uses the repeat
     * string when any day is set and the once string otherwise. Done is highlighted only when a
     * full favorite is chosen.
     */
    private void updateViews() {
        if (this.selectedBus != null && this.selectedBusStop != null && this.selectedOrder != null) {
            TextView busNameText = ((TextView) this.favoriteInfoWrap.findViewById(R.id.bus_name));
            TextView busStopNameText = ((TextView) this.favoriteInfoWrap.findViewById(R.id.busstop_name));
            busNameText.setText(selectedBus.getName());
            // The bus name color follows the bus type id.
            busNameText.setTextColor(ResourceUtils.getBusTypeColor(selectedBus.getTypeId()));
            busStopNameText.setText(selectedBusStop.getName());
            this.favoriteInfoWrap.setVisibility(View.VISIBLE);
        } else {
            this.favoriteInfoWrap.setVisibility(View.INVISIBLE);
        }
        boolean selected = false;
        for (int day = 0; day < this.weekdaySelected.length; day++) {
            if (this.weekdaySelected[day]) selected = true;
            this.dayViews[day].setSelected(this.weekdaySelected[day]);
        }
        if (selected) repeatText.setText(getString(R.string.sche_alarm_edit_repeat));
        else repeatText.setText(getString(R.string.sche_alarm_edit_once));

        if (hasFavoriteSelected()) {
            // 즐겨찾기를 하나도 선택하지 않았으면 비활성화 된다.
            setDoneEnabled(true);
        } else {
            setDoneEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result holds JSON for the bus in "EB" and for the stop in "EBS", and the order in
        // "EO", which defaults to -1 when absent. A parse failure clears all three, so saving
        // stays off until another favorite is picked.
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            try {
                this.selectedBus = JsonUtil.fromJson(data.getStringExtra("EB"), FavoriteBusItem.class);
                this.selectedBusStop = JsonUtil.fromJson(data.getStringExtra("EBS"),
                        FavoriteBusStopItem.class);
                this.selectedOrder = data.getIntExtra("EO", -1);
            } catch (Exception e) {
                this.selectedBus = null;
                this.selectedBusStop = null;
                this.selectedOrder = null;
            }
            updateViews();
        }
    }

    @Override
    protected void onInitCreated(Bundle savedInstanceState) {
        setDefaultToolbarTitle(getString(R.string.sche_alarm_edit_title));
        loadScheFromIntent();
        setupListeners();
        setupPickers();
        updateViews();
    }

    @Override
    protected void registerView() {
        // Each day view is stored at its weekday index, from 0 for Sunday to 6 for Saturday,
        // matching weekdaySelected.
        dayViews[1] = (TextView) findViewById(R.id.mon);
        dayViews[2] = (TextView) findViewById(R.id.tue);
        dayViews[3] = (TextView) findViewById(R.id.wed);
        dayViews[4] = (TextView) findViewById(R.id.thu);
        dayViews[5] = (TextView) findViewById(R.id.fri);
        dayViews[6] = (TextView) findViewById(R.id.sat);
        dayViews[0] = (TextView) findViewById(R.id.sun);
        this.favoriteInfoWrap = (ViewGroup) findViewById(R.id.selected_favorite_info_wrap);
        this.selectFavoriteButton = (ViewGroup) findViewById(R.id.select_favorite);
        this.doneButton = (ViewGroup) findViewById(R.id.done);
        this.repeatText = (TextView) findViewById(R.id.repeat_text);
        this.meridiemPicker = (NumberPickerView) findViewById(R.id.meridiem_picker);
        this.hourPicker = (NumberPickerView) findViewById(R.id.hour_picker);
        this.minutePicker = (NumberPickerView) findViewById(R.id.min_picker);
    }

    /**
     * All three parts are required; saveSche, confirmExit and updateViews all depend on this
     * check.
     */
    private boolean hasFavoriteSelected() {
        return this.selectedBus != null && this.selectedBusStop != null && this.selectedOrder != null;
    }

    @Override
    protected boolean useBottomBanner() {
        return false;
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_sche_edit;
    }

    @Override
    public String getScreenName() {
        return "KBS-Notification_setting";
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onNewIntentDelivered(Intent intent) {

    }

    @Override
    protected void preSetContentView() {

    }
}
