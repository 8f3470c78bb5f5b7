/*
 * Edits one alarm. onCreate looks it up by id, fills the time picker, name, volume, sound, repeat
 * days, snooze and vibration controls from it, and wires listeners that write most choices
 * straight into the shared AlarmData. Sound preview and the chooser's selection go through
 * RingtonesActivityVM, whose soundChosenEvent feeds the picked sound back into the alarm. Leaving
 * ends in one of two places. saveAndFinish copies time, name and volume from the views and
 * reschedules through AlarmManager. cancelChanges restores the initial* snapshot, or removes a new
 * alarm. The id and the new flag survive recreation through the saved-state bundle.
 */
package com.pelsalor.motivation.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.text.format.DateFormat
import android.widget.SeekBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.pelsalor.motivation.R
import com.pelsalor.motivation.ads.AdsManager
import com.pelsalor.motivation.app.EXTRA_ALARM_ID
import com.pelsalor.motivation.app.EXTRA_IS_NEW
import com.pelsalor.motivation.app.app
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.data.AlarmData
import com.pelsalor.motivation.data.DAY_MAP
import com.pelsalor.motivation.data.SoundData
import com.pelsalor.motivation.dialogs.MultipleChoiceDialogFragment
import com.pelsalor.motivation.dialogs.SingleChoiceDialogFragment
import com.pelsalor.motivation.dialogs.soundChooserDialog.SoundChooserDialog
import com.pelsalor.motivation.util.hasStoragePermissions
import com.pelsalor.motivation.util.isStoragePermissionsGranted
import com.pelsalor.motivation.util.requestStoragePermission
import com.pelsalor.motivation.viewModel.RingtonesActivityVM
import kotlinx.android.synthetic.main.activity_details.*
import java.text.DateFormatSymbols
import java.util.Calendar

class DetailsActivity : BaseActivity() {
    /**
     * The getter always returns activity_details, and any assignment is ignored.
     */
    override var layoutRes: Int
        get() = R.layout.activity_details
        set(value) {}

    /**
     * True when the alarm was created just before this screen opened; cancelChanges then deletes
     * it instead of restoring fields.
     */
    private var isNew = false

    private val model: RingtonesActivityVM by lazy {
        ViewModelProviders.of(this)[RingtonesActivityVM::class.java]
    }

    /**
     * Stays -1 until onCreate reads it, and it must be set before anything touches alarm, because
     * that lazy value is computed only once.
     */
    private var alarmId = -1

    /**
     * Resolved on first access from alarmId. With no id, or with no matching alarm, the activity
     * finishes and a placeholder with id -2 is returned, so the rest of onCreate can still fill
     * the views.
     */
    internal val alarm: AlarmData by lazy {
        if (alarmId == -1) {
            finish()
            AlarmData(-2, Calendar.getInstance())
        } else {
            app.getAlarm(alarmId)
                ?: run {
                    finish()
                    AlarmData(-2, Calendar.getInstance())
                }
        }
    }

    /**
     * Each initial* value is read on first use, which onCreate triggers before any listener can
     * change the alarm. initialDays is cloned; the others hold whatever the alarm's getters
     * return.
     */
    private val initialTime: Calendar by lazy { alarm.time }
    private val initialName: String by lazy { alarm.name }
    private val initialVolume: Float by lazy { alarm.volume }
    private val initialSound: SoundData? by lazy { alarm.sound }

    private val initialDays: BooleanArray by lazy { alarm.days.clone() }
    private val initialSnoozeMinutes: Long by lazy { alarm.snoozeMinutes }
    private val initialVibration: Boolean by lazy { alarm.isVibrate }

    private val alarmManager: AlarmManager by lazy { getSystemService(Context.ALARM_SERVICE) as AlarmManager }

    private fun setMuteImage(progress: Int) {
        if (progress == 0)
            ivMute.setImageResource(R.drawable.mute)
        else
            ivMute.setImageResource(R.drawable.mute_off)
    }

    private val handler by lazy { Handler() }
    private val pausePlayerRunnable = Runnable { model.pausePlayer() }

    private val adsManager by lazy {
        AdsManager(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            isNew = savedInstanceState.getBoolean(EXTRA_IS_NEW, false)
            alarmId = savedInstanceState.getInt(EXTRA_ALARM_ID, -1)
        } else {
            isNew = intent.getBooleanExtra(EXTRA_IS_NEW, false)
            alarmId = intent.getIntExtra(EXTRA_ALARM_ID, -1)
        }

        time_picker.setIs24HourView(DateFormat.is24HourFormat(this))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            time_picker.hour = initialTime[Calendar.HOUR_OF_DAY]
            time_picker.minute = initialTime[Calendar.MINUTE]
        } else {
            time_picker.currentHour = initialTime[Calendar.HOUR_OF_DAY]
            time_picker.currentMinute = initialTime[Calendar.MINUTE]
        }

        etAlarmName.setText(initialName)
        // A stored volume of 0.75 becomes progress 75, and saveAndFinish divides by 100 to store
        // it back.
        val volumeProgress = (initialVolume * 100).toInt()
        sbAlarmVolume.progress = volumeProgress
        setMuteImage(volumeProgress)
        sbAlarmVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setMuteImage(progress)
                // Previews only when the alarm has a sound with a uri. For example, dragging to 40
                // sets the perceived volume to 0.4, and playback starts only if that sound's name
                // is not already playing.
                alarm.sound?.let { sound ->
                    sound.uri?.let { soundUri ->
                        if (!model.isPlaying(sound.name))
                            model.playSound(this@DetailsActivity, sound.name, soundUri)
                        model.setPerceivedVolume(progress.toFloat() / 100f)
                        // Removing before re-posting keeps a single pending pause, so the preview
                        // stops 3000 ms after the last move rather than after the first.
                        handler.removeCallbacks(pausePlayerRunnable)
                        handler.postDelayed(pausePlayerRunnable, 3000)
                    }
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        tvAlarmSound.text = initialSound?.name ?: getString(R.string.none)
        bAlarmSound.setOnClickListener {
            // Without storage permission the click only asks for it; onRequestPermissionsResult
            // then opens the chooser.
            if (!hasStoragePermissions(this)) {
                requestStoragePermission(this)
            } else {
                model.selectedRingtone = initialSound?.url ?: ""
                showSoundChooserDialog()
            }
        }

        // Snapshot the days before the user can edit them, so cancel can restore them
        initialDays

        // An alarm with no days selected shows the "none" string instead of an empty label; the
        // day callback repeats this rule.
        var daysString = alarm.daysString
        if (daysString.isEmpty()) daysString = getString(R.string.none)
        tvDays.text = daysString
        val fullDayNames: Array<out String> = DateFormatSymbols().weekdays
        // DAY_MAP[i] serves both as the index into DateFormatSymbols weekday names, which are
        // indexed by Calendar day constants, and as the day key for setDayEnabled, so dialog row i
        // and the stored day stay matched.
        val weekDays = arrayOf(
            fullDayNames[DAY_MAP[0]],
            fullDayNames[DAY_MAP[1]],
            fullDayNames[DAY_MAP[2]],
            fullDayNames[DAY_MAP[3]],
            fullDayNames[DAY_MAP[4]],
            fullDayNames[DAY_MAP[5]],
            fullDayNames[DAY_MAP[6]]
        )
        val daysCallback = object : MultipleChoiceDialogFragment.Callback {
            override fun onItemChecked(i: Int, isChecked: Boolean) {
                // Each toggle is written into alarm immediately; cancelChanges undoes it from
                // initialDays.
                alarm.setDayEnabled(DAY_MAP[i], isChecked)
                var daysString1 = alarm.daysString
                if (daysString1.isEmpty()) daysString1 = getString(R.string.none)
                tvDays.text = daysString1
            }
        }
        bDays.setOnClickListener {
            MultipleChoiceDialogFragment.newInstance(weekDays, alarm.days, daysCallback)
                .show(supportFragmentManager, "repeat")

        }
        // A dialog restored with a recreated activity keeps no callback, so it gets this one.
        (supportFragmentManager.findFragmentByTag("repeat") as? MultipleChoiceDialogFragment)?.callback = daysCallback


        val possibleSnoozeDurations = longArrayOf(5, 10, 15, 20, 25, 30)
        // Entries in the string array and in possibleSnoozeDurations are paired by index. An
        // unknown value falls back to index 2: 20 minutes gives 3, while 7 gives 2 and shows the
        // third entry.
        val selectedDurationIdx: Int =
            possibleSnoozeDurations.indexOf(initialSnoozeMinutes).takeIf { it != -1 } ?: 2
        val stringArray = resources.getStringArray(R.array.snooze_duration_with_off_entries)
        tvSnooze.text = stringArray[selectedDurationIdx]
        val snoozeCallback = object : SingleChoiceDialogFragment.Callback {
            override fun onSelectionConfirmed(selectedIndex: Int) {
                alarm.snoozeMinutes = possibleSnoozeDurations[selectedIndex]
                tvSnooze.text = stringArray[selectedIndex]
            }
        }
        bSnooze.setOnClickListener {
            // Uses the current alarm.snoozeMinutes, not the initial value, so reopening the dialog
            // checks the latest choice.
            val checkeditem =
                possibleSnoozeDurations.indexOf(alarm.snoozeMinutes).takeIf { it != -1 } ?: 2
            SingleChoiceDialogFragment.newInstance(
                R.array.snooze_duration_with_off_entries, checkeditem,
                snoozeCallback).show(supportFragmentManager, "test")
        }
        (supportFragmentManager.findFragmentByTag("test") as? SingleChoiceDialogFragment)?.callback = snoozeCallback

        cbVibration.isChecked = initialVibration
        cbVibration.setOnCheckedChangeListener { _, isChecked ->
            alarm.isVibrate = isChecked
        }

        // Restores or deletes first, then closes with RESULT_CANCELED set by cancelChanges.
        bCancel.setOnClickListener {
            cancelChanges()
            finish()
        }

        // Save always leaves the alarm enabled, unlike back navigation.
        bSave.setOnClickListener {
            saveAndFinish(true)
        }

        // Reports RESULT_OK with no alarm id extra.
        ibRemoveAlarm.setOnClickListener {
            app.removeAlarm(alarm)
            setResult(Activity.RESULT_OK)
            finish()
        }

        ibShop.setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }
        ibBack.setOnClickListener {
            onBackPressed()
        }

        // Seeds the view model with the current sound before observing. The observer is the only
        // path by which chooser results reach alarm.sound and the label.
        model.soundChosen(alarm.sound)

        model.soundChosenEvent.observe(this, Observer {
            alarm.sound = it
            tvAlarmSound.text = it?.name ?: getString(R.string.none)
        })

        // Counts every onCreate, including recreations after a configuration change.
        prefs.detailsOpenedCounter = prefs.detailsOpenedCounter + 1
    }

    private fun showSoundChooserDialog() {
        val soundChooserDialog = SoundChooserDialog()
        // commitAllowingStateLoss does not throw if state was already saved, such as when called
        // from a permission result. The untagged dialog is not re-found by tag later.
        supportFragmentManager.beginTransaction()
            .add(soundChooserDialog, null)
            .commitAllowingStateLoss()
    }

    /**
     * Restores only the fields that listeners write during editing; time, name and volume reach
     * the alarm only in saveAndFinish, so there is nothing of theirs to undo.
     */
    private fun cancelChanges() {
        if (isNew) {
            app.removeAlarm(alarm)
        } else {
            alarm.sound = initialSound
            initialDays.forEachIndexed { index, b ->
                alarm.setDayEnabled(DAY_MAP[index], b)
            }
            alarm.snoozeMinutes = initialSnoozeMinutes
            alarm.isVibrate = initialVibration
        }

        setResult(Activity.RESULT_CANCELED)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Runs whatever the grant result is; this is the path that opens the chooser after the
        // permission request from bAlarmSound, without its music page while storage is denied.
        // A grant also resumes the download or playback that waited for it.
        model.selectedRingtone = initialSound?.url ?: ""
        showSoundChooserDialog()
        if (isStoragePermissionsGranted(requestCode, grantResults)) model.continueActionAfterPermissionGranted(this)
    }

    override fun onResume() {
        super.onResume()
        // When the prefs flag is set, the interstitial is shown and the current settings counter
        // is recorded as the point of the last showing.
        if (prefs.shouldShowInterAfterSettings) {
            adsManager.showInterstitial()
            prefs.lastShownAfterSettingsCounter = (prefs.settingsOpenedCounter)
        }
    }

    override fun onBackPressed() {
        // Back saves all edits but keeps the alarm's current enabled state instead of forcing it
        // on.
        saveAndFinish(alarm.isEnabled)
    }

    private fun saveAndFinish(enable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only hour and minute are overwritten; the date fields of alarm.time stay as they
            // were before timeInMillis is passed to setTime.
            alarm.time.set(
                Calendar.HOUR_OF_DAY,
                time_picker.hour
            )
            alarm.time.set(
                Calendar.MINUTE,
                time_picker.minute
            )
        } else {
            alarm.time.set(
                Calendar.HOUR_OF_DAY,
                time_picker.currentHour
            )
            alarm.time.set(
                Calendar.MINUTE,
                time_picker.currentMinute
            )
        }
        alarm.setTime(
            this,
            alarmManager,
            alarm.time.timeInMillis
        )
        // Name and volume are written after rescheduling. A null text is stored as an empty name.
        alarm.name = etAlarmName.text?.toString() ?: ""
        alarm.volume = sbAlarmVolume.progress.toFloat() / 100
        // Applies the requested enabled state through the same alarmManager after the time has
        // been set.
        alarm.setEnabled(this, alarmManager, enable)
        val data = Intent()
        data.putExtra(EXTRA_ALARM_ID, alarm.id)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These two values are all onCreate needs to rebuild the screen; the alarm itself is
        // looked up again through app.
        outState.putBoolean(EXTRA_IS_NEW, isNew)
        outState.putInt(EXTRA_ALARM_ID, alarmId)
        super.onSaveInstanceState(outState)
    }

    /**
     * This persistable overload adds nothing; only the single-bundle overload above stores isNew
     * and alarmId.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(
        savedInstanceState: Bundle,
        persistentState: PersistableBundle
    ) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
    }
}
