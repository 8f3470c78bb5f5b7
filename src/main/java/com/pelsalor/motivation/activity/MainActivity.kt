/*
 * Main alarm screen: it lists the alarms, counts down to the next one, shows a bar with the
 * remaining snooze time, and opens DetailsActivity for new or existing alarms. Interstitial ads
 * are gated by prefs flags. onResume refreshes the list, starts a one-second snooze poll and a
 * countdown timer, and onPause stops both. Local broadcasts about ring, snooze and stop rerun
 * onResume. The receiver for those broadcasts is registered from onCreate through setupFab and
 * unregistered in onDestroy.
 */
package com.pelsalor.motivation.activity

import android.app.AlarmManager
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelsalor.motivation.R
import com.pelsalor.motivation.adapter.AlarmsAdapter
import com.pelsalor.motivation.ads.AdsManager
import com.pelsalor.motivation.ads.ConsentHelper
import com.pelsalor.motivation.app.ACTION_RING_ALARM
import com.pelsalor.motivation.app.ACTION_SNOOZE_ALARM
import com.pelsalor.motivation.app.ACTION_STOP_ALARM
import com.pelsalor.motivation.app.EXTRA_ALARM_ID
import com.pelsalor.motivation.app.EXTRA_IS_NEW
import com.pelsalor.motivation.app.HOUR_MS
import com.pelsalor.motivation.app.MINUTE_MS
import com.pelsalor.motivation.app.RC_ALARM_DETAILS
import com.pelsalor.motivation.app.SECOND_MS
import com.pelsalor.motivation.app.TAGG
import com.pelsalor.motivation.app.app
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.data.AlarmData
import com.pelsalor.motivation.dialogs.OptimizationHintDialog
import com.pelsalor.motivation.receivers.AlarmStateBroadcastReceiver
import com.pelsalor.motivation.util.FormatUtils

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Calendar

class MainActivity : BaseActivity() {

    /**
     * Lazy, so the system service is looked up only after the activity has a context.
     */
    private val alarmManager by lazy { getSystemService(ALARM_SERVICE) as AlarmManager }
    override var layoutRes: Int
        get() = R.layout.activity_main
        set(value) {}

    private val adsManager by lazy { AdsManager(this) }

    /**
     * Clicking a row opens the details screen for that alarm id. A toggle may show an
     * interstitial, counts the toggle in prefs, and rebuilds the countdown because the next alarm
     * may have changed.
     */
    private val alarmsAdapter by lazy {
        AlarmsAdapter(this, object : AlarmsAdapter.Callback {
            override fun onItemClick(alarmData: AlarmData) {
                val intent = Intent(this@MainActivity, DetailsActivity::class.java)
                intent.putExtra(EXTRA_ALARM_ID, alarmData.id)
                startActivityForResult(intent, RC_ALARM_DETAILS)
            }

            override fun onAlarmToggle() {
                if (prefs.shouldShowInterAfterAlarmToggle) adsManager.showInterstitial()
                // Incremented after the ad check, so that check sees the count from before this
                // toggle.
                prefs.switchToggledTimes++
                setNextAlarmTimer()
            }

            override fun onAlarmEnabled(timeInMillis: Long) {

            }
        })
    }
    /**
     * First touched in onResume on the main thread, so the Handler binds to the main looper and
     * snoozerRunnable can update views.
     */
    private val handler by lazy { Handler() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConsentHelper(this).checkConsent()

        rvAlarms.layoutManager = LinearLayoutManager(this)
        rvAlarms.adapter = alarmsAdapter
        setupFab()

        ibShop.setOnClickListener { startActivity(Intent(this, ShopActivity::class.java)) }
        checkOptimizationSetting()

        bStopSnooze.setOnClickListener {
            app.cancelActiveSnoozeAlarm()
            activeSnoozeContainer.visibility = View.GONE
        }
    }

    private var fabInitY = 0f
    private fun setupFab() {
        // post runs after layout, so fab.y is the laid-out position. For example, with the fab at
        // 1600 and a banner 150 tall, the fab animates to 1450.
        fab.post {
            fabInitY = fab.y
            if (adBanner.height!=0)
                fab.animate().y(fabInitY - adBanner.height)
        }
        // Re-lifts the fab whenever the banner changes size. It is skipped while fabInitY is still
        // 0, which means the post above has not yet recorded a position.
        adBanner.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (fabInitY != 0f ) fab.animate().y(fabInitY - (adBanner?.height ?: 0))
        }
        fab.setOnClickListener {
            // The new alarm gets the current hour and minute and is stored disabled. EXTRA_IS_NEW
            // tells the details screen that it was just created.
            val alarmData = app.newAlarm()
            val now = Calendar.getInstance()

            now.set(Calendar.MINUTE, now.get(Calendar.MINUTE))
            alarmData.time.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY))
            alarmData.time.set(Calendar.MINUTE, now.get(Calendar.MINUTE))

            alarmData.setTime(this, alarmManager, alarmData.time.timeInMillis)
            alarmData.setEnabled(this, alarmManager, false)

            val intent = Intent(this, DetailsActivity::class.java)
            intent.putExtra(EXTRA_ALARM_ID, alarmData.id)
            intent.putExtra(EXTRA_IS_NEW, true)
            startActivityForResult(intent, RC_ALARM_DETAILS)
        }
        // Registration happens once per onCreate and is paired with the unregister in onDestroy.
        registerMyReceiver()

    }

    /**
     * Every return from DetailsActivity (request RC_ALARM_DETAILS) may show an interstitial,
     * whatever the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (prefs.shouldShowInterAfterDetails) adsManager.showInterstitial()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        if (prefs.shouldShowInterAfterSettings) {
            prefs.lastShownAfterSettingsCounter = prefs.settingsOpenedCounter
            adsManager.showInterstitial()
        }
        alarmsAdapter.refresh()
        // Removing first keeps repeated onResume calls, including those triggered by broadcasts,
        // from starting a second polling chain.
        handler.removeCallbacks(snoozerRunnable)
        handler.postDelayed(snoozerRunnable, 100)
        setNextAlarmTimer()
    }

    override fun onPause() {
        super.onPause()
        cancelNextAlarmTimer()
        handler.removeCallbacks(snoozerRunnable)
    }

    /**
     * Polls the active snooze timer once a second. When there is none, it hides the bar and stops
     * rescheduling itself, so polling only restarts on the next onResume.
     */
    private val snoozerRunnable = object : Runnable {
        override fun run() {
            val snoozer = app.getActiveTimer()
            Log.d(TAGG, "snoozer null? " + (snoozer == null))
            if (snoozer == null) {
                activeSnoozeContainer.visibility = View.GONE
                return
            }
            activeSnoozeContainer.visibility = View.VISIBLE
            val time = FormatUtils.formatMillis(snoozer.getRemainingMillis())
            bStopSnooze.text = getString(R.string.stop_snooze_time, time)
            handler.postDelayed(this, SECOND_MS)
        }
    }

    private var nextAlarmTimer: CountDownTimer? = null
    /**
     * Any old timer is cancelled first. A countdown starts only when the app has a next alarm
     * whose getNext() is non-null. Otherwise tvTimer stays hidden by cancelNextAlarmTimer.
     */
    internal fun setNextAlarmTimer() {
        cancelNextAlarmTimer()
        app.getNextAlarm()?.let {
            val nextAlarm = it.getNext() ?: return@let
            tvTimer.visibility = View.VISIBLE

            // The duration is measured from the current wall-clock time to the alarm's next
            // occurrence.
            val millisUntilFinished = nextAlarm.timeInMillis - Calendar.getInstance().timeInMillis
            nextAlarmTimer = object : CountDownTimer(millisUntilFinished, SECOND_MS) {
                override fun onTick(millisUntilFinished: Long) {
                    // If the constants are one second, minute and hour in milliseconds, 3,725,000
                    // ms gives 1 hour, 2 minutes and 5 seconds. Hours are not wrapped, so 30 hours
                    // shows as 30.
                    val seconds = millisUntilFinished / SECOND_MS % 60
                    val minutes = millisUntilFinished / MINUTE_MS % 60
                    val hours = millisUntilFinished / HOUR_MS

                    tvTimer.text = getString(R.string.timer_time, hours, minutes, seconds)
                }

                // When the countdown ends, it rebuilds itself for whatever alarm is next.
                override fun onFinish() {
                    setNextAlarmTimer()
                }
            }.apply { start() }

        }
    }

    /**
     * Hides the label before cancelling, so every path that finds no next alarm leaves it hidden.
     * The field still holds the cancelled timer afterwards.
     */
    private fun cancelNextAlarmTimer() {
        tvTimer.visibility = View.GONE
        nextAlarmTimer?.cancel()
    }



    /**
     * broadcastreceiver
     */
    private val alarmBroadCastReceiver by lazy {
        AlarmStateBroadcastReceiver(object : AlarmStateBroadcastReceiver.Callback {
            override fun onAlarmStateChanged() {
                // State broadcasts reuse onResume to refresh the list, snooze bar and countdown,
                // which also reruns the interstitial check; while paused, the next resume does it.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onResume()
            }
        })
    }

    private fun registerMyReceiver() {
        // Any failure is printed and swallowed, which leaves the screen without state broadcasts.
        try {
            val intentFilter = IntentFilter().apply {
                addAction(ACTION_STOP_ALARM)
                addAction(ACTION_RING_ALARM)
                addAction(ACTION_SNOOZE_ALARM)
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(alarmBroadCastReceiver, intentFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same lazy instance that was registered.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(alarmBroadCastReceiver)
    }

    private fun checkOptimizationSetting() {
        // Checked on every onCreate, including recreation, for as long as the pref stays true.
        if (prefs.shouldShowOptimizationHintDialog) {
            OptimizationHintDialog.newInstance().show(supportFragmentManager, "optimization_hint")
        }
    }

}
