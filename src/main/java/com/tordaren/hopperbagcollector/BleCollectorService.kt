/*
 * Runs a foreground service that keeps a BLE scanner alive, stores each received measurement as a
 * pending upload, and sends stored uploads to a server one at a time. BleManager reports through a
 * listener, and each callback updates the shared status fields, the ongoing notification and
 * in-package status broadcasts. Received data is enqueued in PendingUploadStore, and a drain is
 * queued on a single-thread executor. Two main-thread loops run beside this: a watchdog that
 * recreates BleManager after a long BLE silence, and a retry loop that requests a drain every 30
 * seconds. onCreate builds the executor, store, channel and first BleManager before any command is
 * handled, and onDestroy shuts the executor down before closing the store.
 */
package com.tordaren.hopperbagcollector

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Returns no binder, so clients learn its state only from ACTION_STATUS broadcasts and are
 * controlled only through the companion start, scan and stop intents.
 */
class BleCollectorService : Service() {
    companion object {
        private const val TAG = "BleCollectorService"
        private const val CHANNEL_ID = "iks_ble_collector_channel"
        private const val CHANNEL_NAME = "HPB BLE 데이터 수집"
        private const val NOTIFICATION_ID = 1001

        // 주기적으로 BLE 무응답 여부를 확인한다.
        private const val WATCHDOG_INTERVAL_MS = 60_000L
        /**
         * 5 × 60_000 = 300_000 ms; because the watchdog checks once a minute, a stall is acted on
         * between five and six minutes after the last BLE activity.
         */
        private const val BLE_STALL_TIMEOUT_MS = 5 * 60_000L
        /**
         * Drains are requested on this period even without new data, so items left after a failed
         * send are retried.
         */
        private const val RETRY_INTERVAL_MS = 30_000L
        /**
         * How long onDestroy waits for a running drain before closing the store. A drain stops
         * after its current send once the executor is shut down.
         */
        private const val DRAIN_STOP_WAIT_MS = 1_000L

        const val ACTION_START = "com.tordaren.hopperbagcollector.action.START_BLE_SERVICE"
        const val ACTION_STOP = "com.tordaren.hopperbagcollector.action.STOP_BLE_SERVICE"
        const val ACTION_MANUAL_SCAN = "com.tordaren.hopperbagcollector.action.MANUAL_SCAN"
        /**
         * Used as the action for both status and scan broadcasts, always limited to this package;
         * scan broadcasts carry EXTRA_SCAN_EVENT and no EXTRA_STATUS, which is how receivers can
         * tell them apart.
         */
        const val ACTION_STATUS = "com.tordaren.hopperbagcollector.action.BLE_STATUS"
        const val SCAN_EVENT_STARTED = "started"
        const val SCAN_EVENT_DEVICE = "device"
        const val EXTRA_SCAN_EVENT = "scan_event"
        const val EXTRA_SCAN_NAME = "scan_name"
        const val EXTRA_SCAN_ADDRESS = "scan_address"
        const val EXTRA_SCAN_RSSI = "scan_rssi"

        /**
         * Started as a foreground service, so onStartCommand calls startForeground for every
         * action except stop.
         */
        fun startService(context: Context) {
            val intent = Intent(context, BleCollectorService::class.java).apply {
                action = ACTION_START
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun manualScan(context: Context) {
            val intent = Intent(context, BleCollectorService::class.java).apply {
                action = ACTION_MANUAL_SCAN
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Delivers ACTION_STOP through onStartCommand rather than stopping directly, so BLE is
         * closed and the notification removed before stopSelf.
         */
        fun stopService(context: Context) {
            val intent = Intent(context, BleCollectorService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        /**
         * Extra keys of the status broadcast; every key except EXTRA_STATUS is put only when its
         * value is non-null.
         */
        const val EXTRA_STATUS = "status"
        const val EXTRA_BLE_NAME = "ble_name"
        const val EXTRA_BTN_KEY = "btnKey"
        const val EXTRA_BTN_LONG = "btnLong"
        const val EXTRA_SLEEP_TIMER = "sleepTimer"
        const val EXTRA_HX711 = "HX711"
        const val EXTRA_PHONE = "phone"
        const val EXTRA_SERVER = "server"
        const val EXTRA_RECEIVED_AT_MS = "received_at_ms"
    }

    /**
     * Set by startBleCollection and manual scans and cleared by stopBleCollection; the watchdog,
     * the delayed manual scan and restartBleManager all check it before scanning. compareAndSet
     * makes a repeated ACTION_START only rescan.
     */
    private val serviceRunning = AtomicBoolean(false)

    private var bleManager: BleManager? = null
    private lateinit var pendingUploadStore: PendingUploadStore
    private lateinit var networkExecutor: ExecutorService
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reset by markBleActivity; the watchdog subtracts it from the current time to get the idle
     * period.
     */
    private var lastBleActivityTime = System.currentTimeMillis()

    // Drains write these on the executor thread; BLE callbacks write them on the main thread.
    @Volatile
    private var currentStatus = "서비스 시작 중"
    private var currentBleName = "-"
    @Volatile
    private var currentServerStatus = "-"

    /**
     * Example: last activity at t=0, checks at 60, 120 … s; at 300 s idle equals the timeout, and
     * if no GATT session is active the manager is rebuilt, which resets the clock. An active GATT
     * session suppresses the restart however long it has been idle.
     */
    private val watchdogRunnable: Runnable = object : Runnable {
        override fun run() {
            val idleMillis = System.currentTimeMillis() - lastBleActivityTime
            val manager = bleManager
            val stalled = serviceRunning.get() &&
                idleMillis >= BLE_STALL_TIMEOUT_MS &&
                manager != null &&
                !manager.isGattSessionActive()

            if (stalled) {
                Log.w(TAG, "BLE 무응답 감지: BleManager 재생성")
                restartBleManager("BLE 5분 무응답 자동 복구")
            }

            // Reschedules itself every time, so the loop ends only when onDestroy clears the
            // handler.
            mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    /**
     * First posted immediately in onCreate, so uploads stored during an earlier run are sent at
     * startup.
     */
    private val retryRunnable: Runnable = object : Runnable {
        override fun run() {
            requestPendingUploadDrain()
            mainHandler.postDelayed(this, RETRY_INTERVAL_MS)
        }
    }

    /**
     * Replaces the reference without closing the old manager; restartBleManager and the
     * manual-scan path close it first. Marking activity restarts the watchdog's idle clock for the
     * new manager.
     */
    private fun createBleManager() {
        bleManager = BleManager(applicationContext).also { manager ->
            manager.setListener(createBleListener())
        }
        markBleActivity()
    }

    private fun createBleListener() = object : BleManager.Listener {
        override fun onActivity() {
            markBleActivity()
        }

        override fun onDeviceFound(deviceName: String) {
            markBleActivity()
            currentBleName = deviceName
            currentStatus = "측정기 연결 중"
            updateNotification("연결 중: $deviceName")
            sendStatusBroadcast(currentStatus, currentBleName)
        }

        // The display name is "HPB" plus the last four characters of bleNumber, e.g. "00123456"
        // gives "HPB3456"; a shorter number is used whole. The reading is broadcast before it is
        // stored, so the UI shows it even if storing fails.
        override fun onDataReceived(data: IksData) {
            markBleActivity()

            val receivedAtMillis = System.currentTimeMillis()
            currentBleName = "HPB${data.bleNumber.takeLast(4)}"
            currentStatus = "${data.bleNumber} 측정 완료"
            currentServerStatus = "전송 중"
            updateNotification("데이터 수신: $currentBleName")
            sendStatusBroadcast(
                status = currentStatus,
                bleName = currentBleName,
                btnKey = data.btnKey.toString(),
                btnLong = data.btnLong.toString(),
                sleepTimer = data.sleepTimer.toString(),
                hx711 = data.hx711.toString(),
                phone = data.phoneId,
                server = currentServerStatus,
                receivedAtMillis = receivedAtMillis
            )
            sendDataToServer(data, receivedAtMillis)
        }

        override fun onStatusChanged(status: String) {
            currentStatus = status
            updateNotification(currentStatus)
            sendStatusBroadcast(currentStatus, currentBleName, server = currentServerStatus)
        }

        // Scan events only forward to broadcasts and do not reset the watchdog's idle clock.
        override fun onScanCycleStarted() {
            sendScanBroadcast(SCAN_EVENT_STARTED)
        }

        override fun onScanDeviceFound(deviceName: String, address: String, rssi: Int) {
            sendScanBroadcast(SCAN_EVENT_DEVICE, deviceName, address, rssi)
        }

        // Every log line counts as BLE activity for the watchdog before it is filtered into a
        // status.
        override fun onLog(message: String) {
            markBleActivity()
            Log.d(TAG, "BLE: $message")
            handleBleLog(message)
        }
    }

    /**
     * The executor and store exist before the first drain can be requested, and the channel exists
     * before startForeground, which needs it on Android O and later. The watchdog's first check is
     * a full interval away; the retry loop runs at once.
     */
    override fun onCreate() {
        super.onCreate()
        networkExecutor = Executors.newSingleThreadExecutor()
        pendingUploadStore = PendingUploadStore(applicationContext)
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, createNotification("BLE 수집 서비스 시작 중"))
        createBleManager()
        mainHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS)
        mainHandler.post(retryRunnable)
    }

    /**
     * Runs 1500 ms after the old manager was closed; serviceRunning is rechecked because a stop
     * arriving during the delay clears it. A fresh manager is created in place of the closed one.
     */
    private val manualScanRunnable = Runnable {
        if (serviceRunning.get() && hasBluetoothPermissions()) {
            createBleManager()
            markBleActivity()
            bleManager?.startScan()
        }
    }

    /**
     * A null intent, as after a sticky restart, falls through to startBleCollection like
     * ACTION_START.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopBleCollection()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // Not sticky, so the system does not recreate a service that was stopped on purpose.
            return START_NOT_STICKY
        }

        startForeground(NOTIFICATION_ID, createNotification(currentStatus))

        if (intent?.action == ACTION_MANUAL_SCAN) {
            if (!hasBluetoothPermissions()) {
                currentStatus = "BLE 검색 권한이 필요합니다."
                sendStatusBroadcast(currentStatus)
                return START_STICKY
            }
            // A manual scan starts collection even if the service was not running.
            serviceRunning.set(true)
            bleManager?.close()
            currentStatus = "수동 BLE 스캔 재시작 중"
            sendStatusBroadcast(currentStatus)
            sendScanBroadcast(SCAN_EVENT_STARTED)
            // Removing the pending runnable means several requests within 1.5 s produce one scan.
            mainHandler.removeCallbacks(manualScanRunnable)
            mainHandler.postDelayed(manualScanRunnable, 1500L)
            return START_STICKY
        }

        startBleCollection()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancels the watchdog, retry and any pending manual scan before BLE is closed, so none of
        // them can recreate or rescan afterwards.
        mainHandler.removeCallbacksAndMessages(null)
        stopBleCollection()

        if (::networkExecutor.isInitialized) {
            networkExecutor.shutdownNow()
            // Lets a running drain finish, so the store is not closed under it.
            networkExecutor.awaitTermination(DRAIN_STOP_WAIT_MS, TimeUnit.MILLISECONDS)
        }
        if (::pendingUploadStore.isInitialized) {
            pendingUploadStore.close()
        }
        super.onDestroy()
    }

    /**
     * On the second and later starts only the scan is restarted; statuses are not reset. A missing
     * permission clears the flag again so a later start can retry.
     */
    private fun startBleCollection() {
        if (!serviceRunning.compareAndSet(false, true)) {
            bleManager?.startScan()
            return
        }

        if (!hasBluetoothPermissions()) {
            serviceRunning.set(false)
            currentStatus = "Bluetooth 권한이 필요합니다."
            updateNotification(currentStatus)
            sendStatusBroadcast(currentStatus)
            return
        }

        currentStatus = "소변량 측정기 검색 중"
        currentServerStatus = "-"
        updateNotification(currentStatus)
        sendStatusBroadcast(currentStatus, server = currentServerStatus)
        markBleActivity()
        bleManager?.startScan()
    }

    /**
     * A failure while closing is logged so that a replacement is still created; scanning resumes
     * only if collection is running and permitted.
     */
    private fun restartBleManager(reason: String) {
        try {
            bleManager?.close()
        } catch (error: Exception) {
            Log.e(TAG, "기존 BleManager 종료 오류", error)
        }

        createBleManager()
        currentStatus = reason
        updateNotification(reason)
        sendStatusBroadcast(reason)
        if (serviceRunning.get() && hasBluetoothPermissions()) {
            bleManager?.startScan()
        }
    }

    private fun markBleActivity() {
        lastBleActivityTime = System.currentTimeMillis()
    }

    private fun stopBleCollection() {
        // Cleared before closing so a watchdog tick or delayed manual scan during the close does
        // nothing.
        serviceRunning.set(false)
        try {
            bleManager?.close()
        } catch (error: Exception) {
            Log.e(TAG, "BLE 종료 오류", error)
        }
    }

    /**
     * The reading goes into the store before any send, so a failed send leaves it queued. If
     * enqueueing throws, no drain is requested and the broadcast reports the store failure with
     * the reading's values.
     */
    private fun sendDataToServer(data: IksData, receivedAtMillis: Long) {
        try {
            pendingUploadStore.enqueue(data, receivedAtMillis)
            requestPendingUploadDrain()
        } catch (error: Exception) {
            Log.e(TAG, "전송 대기 데이터 저장 실패", error)
            currentServerStatus = "대기함 저장 실패"
            currentStatus = "데이터 보관 실패"
            sendStatusBroadcast(
                status = currentStatus,
                bleName = "HPB${data.bleNumber.takeLast(4)}",
                btnKey = data.btnKey.toString(),
                btnLong = data.btnLong.toString(),
                sleepTimer = data.sleepTimer.toString(),
                hx711 = data.hx711.toString(),
                phone = data.phoneId,
                server = currentServerStatus,
                receivedAtMillis = receivedAtMillis
            )
        }
    }

    /**
     * After shutdown this does nothing. The single thread keeps drains from overlapping; several
     * requests run one after another, each starting again from oldest().
     */
    private fun requestPendingUploadDrain() {
        if (!::networkExecutor.isInitialized || networkExecutor.isShutdown) {
            return
        }
        networkExecutor.execute { drainPendingUploads() }
    }

    /**
     * Sends in stored order and stops at the first failure so later items are not sent ahead of
     * it. Example: three items where the second fails: the first is removed, the status shows 2
     * pending, and the third waits for the next drain.
     */
    private fun drainPendingUploads() {
        val uploads = pendingUploadStore.oldest()
        for (upload in uploads) {
            // The attempt is recorded before the send, so it counts even if the send fails or the
            // service stops mid-send.
            pendingUploadStore.markAttempt(upload.id)
            val result = ServerApi.send(upload)
            // Stopped during the send: the store may be closed and the notification is gone, so
            // the item stays stored for the next start.
            if (networkExecutor.isShutdown) return
            if (result.isFailure) {
                val pendingCount = pendingUploadStore.count()
                currentServerStatus = "전송 대기 ${pendingCount}건"
                currentStatus = "서버 연결 대기 중"
                updateNotification("서버 연결 대기 · ${pendingCount}건 보관")
                sendStatusBroadcast(
                    status = currentStatus,
                    bleName = "HPB${upload.bleNumber.takeLast(4)}",
                    btnKey = upload.btnKey.toString(),
                    btnLong = upload.btnLong.toString(),
                    sleepTimer = upload.sleepTimer.toString(),
                    hx711 = upload.hx711.toString(),
                    phone = upload.phoneId,
                    server = currentServerStatus,
                    receivedAtMillis = upload.receivedAtMillis
                )
                Log.e(TAG, "서버 전송 실패 · 휴대폰에 보관됨", result.exceptionOrNull())
                return
            }

            // Returns the value because the failure case returned above.
            val ack = result.getOrThrow()
            pendingUploadStore.remove(upload.id)
            val bleName = "HPB${upload.bleNumber.takeLast(4)}"
            val pendingCount = pendingUploadStore.count()
            // An ignored ack still removes the item; only the log line and status text differ.
            if (ack.ignored) {
                Log.i(TAG, "서버 수신 확인 · HX711=0 저장 제외: ${upload.id}")
            } else {
                Log.i(TAG, "서버 저장 확인: ${ack.file}, ${ack.savedBytes} bytes, ${ack.savedAt}")
            }
            // Time of the last success, plus the remaining count when there is one, e.g. "10:15:02
            // · 대기 3건".
            currentServerStatus = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()) +
                if (pendingCount > 0) " · 대기 ${pendingCount}건" else ""
            currentStatus = if (ack.ignored) "HX711=0 · 저장 제외" else "서버 전송 완료"
            updateNotification(if (ack.ignored) "수신 확인 · HX711=0 저장 제외: $bleName" else "전송 완료: $bleName")
            sendStatusBroadcast(
                status = currentStatus,
                bleName = bleName,
                btnKey = upload.btnKey.toString(),
                btnLong = upload.btnLong.toString(),
                sleepTimer = upload.sleepTimer.toString(),
                hx711 = upload.hx711.toString(),
                phone = upload.phoneId,
                server = currentServerStatus,
                receivedAtMillis = upload.receivedAtMillis
            )
        }
    }
    /**
     * A message containing any of these substrings is only logged; any other message becomes the
     * current status, notification text and broadcast.
     */
    private fun handleBleLog(message: String) {
        if (message.contains("검색 중")) return
        if (message.contains("검색 시작")) return
        if (message.contains("장치 발견")) return
        if (message.contains("연결 완료")) return
        if (message.contains("서비스 검색 완료")) return
        if (message.contains("Notify 설정 완료")) return
        if (message.contains("Notify 설정 중")) return
        if (message.contains("데이터 해석 완료")) return
        if (message.contains("전송 완료")) return
        if (message.contains("연결 해제")) return
        if (message.contains("수신 준비 완료")) return
        if (message.contains("연결 시도")) return

        currentStatus = message
        updateNotification(currentStatus)
        sendStatusBroadcast(currentStatus, currentBleName, server = currentServerStatus)
    }

    private fun sendScanBroadcast(
        event: String,
        deviceName: String? = null,
        address: String? = null,
        rssi: Int? = null
    ) {
        Intent(ACTION_STATUS).apply {
            setPackage(packageName)
            putExtra(EXTRA_SCAN_EVENT, event)
            if (deviceName != null) putExtra(EXTRA_SCAN_NAME, deviceName)
            if (address != null) putExtra(EXTRA_SCAN_ADDRESS, address)
            if (rssi != null) putExtra(EXTRA_SCAN_RSSI, rssi)
        }.also(::sendBroadcast)
    }

    /**
     * Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions need
     * fine location for BLE scanning.
     */
    private fun hasBluetoothPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; low importance with no badge keeps the ongoing
        // notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "HPB BLE 측정 데이터를 지속적으로 수집합니다."
                setShowBadge(false)
            }

            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent;
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one.
     */
    private fun createNotification(status: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Hopperbag Collector")
            .setContentText(status)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place, and setOnlyAlertOnce
     * keeps each update from alerting again.
     */
    private fun updateNotification(status: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, createNotification(status))
    }

    private fun sendStatusBroadcast(
        status: String,
        bleName: String? = null,
        btnKey: String? = null,
        btnLong: String? = null,
        sleepTimer: String? = null,
        hx711: String? = null,
        phone: String? = null,
        server: String? = null,
        receivedAtMillis: Long? = null
    ) {
        val intent = Intent(ACTION_STATUS).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, status)

            if (bleName != null) putExtra(EXTRA_BLE_NAME, bleName)
            if (btnKey != null) putExtra(EXTRA_BTN_KEY, btnKey)
            if (btnLong != null) putExtra(EXTRA_BTN_LONG, btnLong)
            if (sleepTimer != null) putExtra(EXTRA_SLEEP_TIMER, sleepTimer)
            if (hx711 != null) putExtra(EXTRA_HX711, hx711)
            if (phone != null) putExtra(EXTRA_PHONE, phone)
            if (server != null) putExtra(EXTRA_SERVER, server)
            if (receivedAtMillis != null) putExtra(EXTRA_RECEIVED_AT_MS, receivedAtMillis)
        }

        sendBroadcast(intent)
    }
}
