package online.meldafen.call

import android.content.Context

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

import org.gallarel.rustcomponents.sdk.AudioInfo
import org.gallarel.rustcomponents.sdk.Client
import org.gallarel.rustcomponents.sdk.FileInfo
import org.gallarel.rustcomponents.sdk.IdentityResetHandle
import org.gallarel.rustcomponents.sdk.ImageInfo
import org.gallarel.rustcomponents.sdk.Mentions
import org.gallarel.rustcomponents.sdk.MessageType
import org.gallarel.rustcomponents.sdk.RoomList
import org.gallarel.rustcomponents.sdk.SessionVerificationController
import org.gallarel.rustcomponents.sdk.SessionVerificationControllerDelegate
import org.gallarel.rustcomponents.sdk.SessionVerificationEmoji
import org.gallarel.rustcomponents.sdk.SessionVerificationRequestDetails
import org.gallarel.rustcomponents.sdk.SyncService
import org.gallarel.rustcomponents.sdk.TaskHandle
import org.gallarel.rustcomponents.sdk.TextMessageContent
import org.gallarel.rustcomponents.sdk.messageEventContentFromHtml
import org.gallarel.rustcomponents.sdk.messageEventContentNew

import online.meldafen.call.completeCrossSigningResetAndEnableRecovery as completeCrossSigningResetJob
import online.meldafen.call.enableRecovery as enableRecoveryJob
import online.meldafen.call.editMediaCaption as editMediaCaptionJob
import online.meldafen.call.editTextMessage as editTextMessageJob
import online.meldafen.call.resnapshotSendQueue as resnapshotSendQueueJob

/**
 * The JS-facing module of the Matrix features. Its companion holds the process-wide state, since the
 * package creates new module instances for each React instance.
 */
class MatrixRustNative(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "MatrixRustNative"

    /** The application context, set when the module is created; the file and media jobs read it. */
    @Volatile
    var appContext: Context? = null

    // --- media and files ---
    /** Guards preview staging and the leased bucket below. */
    val previewStageLock = Any()
    /** The preview bucket last staged for a viewer, kept from cleanup while its lease runs. */
    internal var previewLeasedBucket: File? = null
    internal var previewLeaseUntil = 0L
    /** The lease a newer staged copy took over; it is given back when that copy is forgotten. */
    internal var previewPriorLease: Pair<File?, Long> = null to 0L

    // --- session and sync ---
    /** The logged-in client, or null; written only through [publishClient]. */
    @Volatile
    var client: Client? = null
      internal set

    /** Bumped by every [publishClient], so a reader can tell that the client was swapped. */
    internal var clientEpoch = 0L
    internal val publishLock = Any()

    @Volatile
    var myUserId: String? = null

    /** Serialises everything that reads or replaces the client, its sync and its reset state. */
    val clientLifecycleMutex = Mutex()

    internal val sessionGeneration = AtomicLong(0)

    /** Our "keychain": the session of the published client, with the tokens the SDK refreshed. */
    @Volatile
    internal var currentSession: SessionSnapshot? = null

    @Volatile
    internal var syncService: SyncService? = null
    @Volatile
    internal var roomList: RoomList? = null
    internal var sendQueueHandle: TaskHandle? = null

    /** Bumped on every sync start and stop, so work started under an older sync is dropped. */
    internal val syncEpoch = AtomicLong(0)

    /** Users of the on-disk store, and whether a wipe is deleting it. */
    internal val storeLock = Any()
    internal var storeHolders = 0
    internal var storeWiping = false

    val sendQueueReenableJobLock = Any()
    @Volatile
    var sendQueueReenableBackoff: SendQueueReenableBackoff? = null
    var sendQueueReenableJob: Job? = null
    internal val sendErrorDiagAt = HashMap<String, Long>()

    val verifyLock = Any()
    var sessionVerifier: SessionVerificationController? = null

    val timelineStateLock = Any()
    val timelineSubs = HashMap<String, TimelineSubscriptionState>()
    val timelinePendingSubId = HashMap<String, Long>()
    /** Rooms JS wants subscribed, with their pagination depth; restored when sync starts. */
    val timelineDesiredSubs = HashMap<String, Int>()
    internal var timelineSubSeq = 0L

    /** Typing leases JS holds per room; each subscription carries the lease's nonce. */
    internal val typingLock = Any()
    internal val typingLeases = HashMap<String, TypingAttempt>()
    internal val typingEmitSeq = HashMap<String, Long>()
    internal var typingNonceSeq = 0L

    // --- encryption and verification ---
    /** How long the other device has to start SAS after this side accepted, before this side starts it. */
    internal const val VERIFY_SAS_FALLBACK_MS = 1_500L
    /** Keeps verifier calls (accept, SAS start, approve) from running alongside each other. */
    val verifyFfiMutex = Mutex()
    /** The verify state JS reads, guarded by [verifyLock]: phase, SAS emojis and the last error. */
    var verifyPhase = ""
    internal var verifyEmojis: List<SessionVerificationEmoji>? = null
    internal var verifyError: String? = null
    /** Sender and flow id of the pending incoming request; an empty flow id means none. */
    var verifyRequesterUserId = ""
    var verifyRequesterFlowId = ""
    /** The delegate registered with [sessionVerifier]; a replaced or disposed one is no longer alive. */
    internal var verifyDelegate: VerifyDelegate? = null

    /** The pending OAuth identity reset (one at most); -1 generations mean none is recorded. */
    var identityResetHandle: IdentityResetHandle? = null
    var identityResetHandleGeneration = -1L
    var identityResetExpected = false
    var resetFlowGeneration = -1L

    /** The single backup waiter of a session generation, whose gate concurrent callers share. */
    val backupWaitLock = Any()
    var backupWaitGate: CompletableDeferred<Result<Unit>>? = null
    var backupWaitGen = -1L

    data class ClientAndEpoch(val client: Client, val clientEpoch: Long)

    data class SessionSnapshot(
      val homeserver: String,
      val accessToken: String,
      val refreshToken: String?,
      val userId: String,
      val deviceId: String,
      val oauthClientId: String?,
    )

    class MissingRoomListException : Exception("no room list (login + startSync first)")

    /** A room's typing lease: reserved by subscribeTyping, held until JS releases its token. */
    class TypingAttempt(val token: Long) {
      var nonce = 0L
      var handle: TaskHandle? = null
    }

    // --- timelines, read state, typing, room info and calls ---
    /** Each room's timeline items as JS sees them, kept by applyTimelineDiff from the live sub's diffs. */
    internal val timelineItems = HashMap<String, MutableList<TimelineItemSnapshot>>()
    /** Rooms whose mirror lost step with the SDK (a diff it cannot apply); a Reset heals them. */
    internal val timelineMirrorDesynced = HashSet<String>()
    /** Resyncs of desynced mirrors run one at a time. */
    val resyncGate = Semaphore(1)
    /** Bumped by every user close of a room's timeline. */
    val timelineCloseGen = HashMap<String, Long>()
    val timelineResyncInFlight = HashSet<String>()
    val timelineResyncPending = HashSet<String>()
    val timelineResyncRetryScheduled = HashSet<String>()
    val timelineResyncCycles = HashMap<String, Int>()
    val timelineHealAbandoned = HashSet<String>()
    var sessionHealFailures = 0
    var sessionHealCycles = 0

    /** Single-event loads of decryptEvent, one at a time. */
    val decryptEventGate = Semaphore(1)

    /** Runs the companion's own background work: resync retries and call-intent fetches. */
    internal val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Each room's call state with its seq, and the rooms with a call-intent fetch running or asked again. */
    internal val callStateLock = Any()
    internal val roomCallStates = HashMap<String, RoomCallState>()
    internal val callIntentFetchInFlight = HashSet<String>()
    internal val callIntentFetchPending = HashSet<String>()

    class TypingSubscribeException(val code: String, message: String) : Exception(message)

    // --- notifications and QR login ---
    /** Set by the first ensureRustPlatformInited. */
    internal val rustPlatformInited = java.util.concurrent.atomic.AtomicBoolean(false)
  }

  /** Runs every job the module starts. */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  init {
    appContext = reactContext.applicationContext
  }

  override fun getName() = TAG

  // --- media and files ---
  @ReactMethod
  fun compressImage(inputPath: String, maxDimension: Double, quality: Double, promise: Promise) {
    scope.launch { compressImage(inputPath, promise, maxDimension, quality) }
  }

  @ReactMethod
  fun normalizeImageForSend(inputPath: String, promise: Promise) {
    scope.launch { normalizeImageForSend(promise, inputPath) }
  }

  @ReactMethod
  fun purgeStaleSendCopies(beforeMs: Double, promise: Promise) {
    scope.launch { online.meldafen.call.purgeStaleSendCopies(beforeMs, promise) }
  }

  @ReactMethod
  fun clearMediaCache(promise: Promise) {
    scope.launch { clearMediaCache(System.currentTimeMillis(), promise) }
  }

  @ReactMethod
  fun downloadFileToCache(urlString: String, fileName: String?, authHeader: String, promise: Promise) {
    scope.launch { downloadFileToCacheJob(promise, urlString, fileName, authHeader) }
  }

  @ReactMethod
  fun previewDocument(path: String, displayName: String, promise: Promise) {
    scope.launch { PreviewDocumentTask(promise, path, this@MatrixRustNative, displayName).run() }
  }

  @ReactMethod
  fun previewDocuments(paths: ReadableArray, startIndex: Double, promise: Promise) {
    scope.launch { PreviewDocumentsTask(promise, paths, startIndex, this@MatrixRustNative).run() }
  }

  @ReactMethod
  fun shareDocument(path: String, displayName: String, promise: Promise) {
    scope.launch { ShareDocumentTask(promise, path, this@MatrixRustNative, displayName).run() }
  }

  @ReactMethod
  fun cleanupPreviewCopies(promise: Promise) {
    scope.launch { cleanupPreviewCopies(promise, this@MatrixRustNative) }
  }

  // --- session and sync ---
  @ReactMethod
  fun login(homeserverUrl: String, userId: String, password: String, promise: Promise) {
    scope.launch { loginSession(homeserverUrl, userId, password, promise) }
  }

  @ReactMethod
  fun restoreSession(homeserverUrl: String, userId: String, deviceId: String, accessToken: String, refreshToken: String?, promise: Promise) {
    scope.launch { restoreSessionJob(homeserverUrl, userId, deviceId, accessToken, refreshToken, promise) }
  }

  @ReactMethod
  fun startSync(promise: Promise) {
    scope.launch { StartSyncTask(promise, this@MatrixRustNative).run() }
  }

  @ReactMethod
  fun stopSync(promise: Promise) {
    scope.launch { StopSyncTask(promise, this@MatrixRustNative).run() }
  }

  @ReactMethod
  fun logout(promise: Promise) {
    scope.launch { logoutSession(promise) }
  }

  @ReactMethod
  fun tearDownClient(promise: Promise) {
    scope.launch { tearDownClient(promise, this@MatrixRustNative) }
  }

  @ReactMethod
  fun wipeSessionStore(userId: String, deviceId: String, promise: Promise) {
    scope.launch { wipeSessionStoreJob(promise, userId, deviceId) }
  }

  @ReactMethod
  fun pokeTokenRefresh(promise: Promise) {
    scope.launch { PokeTokenRefreshTask(promise, this@MatrixRustNative).run() }
  }

  @ReactMethod
  fun readAccountDataFromStore(types: ReadableArray, promise: Promise) {
    val snap = currentClientAndEpoch() ?: return promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client")
    scope.launch { readAccountDataFromStore(ArrayList((0 until types.size()).mapNotNull { types.getString(it) }), snap, promise) }
  }

  // --- media downloads ---
  @ReactMethod
  fun downloadMedia(mxcUri: String, mimeType: String, promise: Promise) {
    scope.launch { downloadMedia(promise, mxcUri, mimeType) }
  }

  @ReactMethod
  fun downloadMediaThumbnail(sourceSpec: String, width: Double, height: Double, promise: Promise) {
    scope.launch { downloadMediaThumbnail(promise, width, height, sourceSpec, owner = this@MatrixRustNative) }
  }

  // --- timelines, read state, typing, room info and calls ---
  @ReactMethod
  fun subscribeRoomTimeline(roomId: String, paginateCount: Double, promise: Promise) {
    scope.launch { online.meldafen.call.subscribeRoomTimeline(roomId, paginateCount, promise) }
  }

  @ReactMethod
  fun unsubscribeRoomTimeline(roomId: String, promise: Promise) {
    online.meldafen.call.unsubscribeRoomTimeline(roomId, promise)
  }

  @ReactMethod
  fun getTimelineItems(roomId: String, promise: Promise) {
    promise.resolve(timelineItemsArray(roomId))
  }

  @ReactMethod
  fun paginateRoomTimeline(roomId: String, count: Double, promise: Promise) {
    scope.launch { paginateRoomTimeline(roomId, promise, count) }
  }

  @ReactMethod
  fun fetchRoomMembers(roomId: String, promise: Promise) {
    scope.launch { online.meldafen.call.fetchRoomMembers(roomId, promise) }
  }

  @ReactMethod
  fun markRoomRead(roomId: String, promise: Promise) {
    scope.launch { markRoomRead(promise, roomId) }
  }

  @ReactMethod
  fun sendReadReceipt(roomId: String, eventId: String, promise: Promise) {
    scope.launch { sendReadReceiptRust(eventId, promise, roomId) }
  }

  @ReactMethod
  fun decryptEvent(roomId: String, eventId: String, promise: Promise) {
    scope.launch { decryptEventWithTimeout(promise, roomId, eventId, this@MatrixRustNative) }
  }

  @ReactMethod
  fun botCardSource(roomId: String, eventId: String, promise: Promise) {
    scope.launch { online.meldafen.call.botCardSource(roomId, eventId, promise) }
  }

  @ReactMethod
  fun getLatestEvents(roomIds: ReadableArray, promise: Promise) {
    scope.launch { latestEvents(roomIds, promise) }
  }

  @ReactMethod
  fun getRoomInfo(roomId: String, promise: Promise) {
    scope.launch { readRoomInfo(roomId, promise) }
  }

  @ReactMethod
  fun getRoomCallState(roomId: String, promise: Promise) {
    scope.launch { readRoomCallState(roomId, promise) }
  }

  @ReactMethod
  fun subscribeTyping(roomId: String, promise: Promise) {
    val attempt = newTypingAttempt()
    scope.launch { rustSubscribeTyping(roomId, attempt, promise) }
  }

  @ReactMethod
  fun unsubscribeTyping(roomId: String, token: Double, promise: Promise) {
    val released = releaseTypingAttemptIfMine(roomId, token.toLong())
    promise.resolve(Arguments.createMap().apply { putBoolean("ok", true); putBoolean("released", released) })
  }

  // --- encryption and verification ---
  /** Receives the session verifier's callbacks into the verify state while it is the registered delegate. */
  inner class VerifyDelegate : SessionVerificationControllerDelegate {
    fun alive() = synchronized(verifyLock) { verifyDelegate === this }

    /** Records [phase] if this delegate is still alive; false when it is not. */
    private fun phase(phase: String, emojis: List<SessionVerificationEmoji>? = null) =
      synchronized(verifyLock) { alive().also { if (it) setVerifyState(phase, emojis, null) } }

    override fun didReceiveVerificationRequest(details: SessionVerificationRequestDetails) {
      synchronized(verifyLock) {
        if (!phase("requested")) return
        verifyRequesterUserId = details.senderId
        verifyRequesterFlowId = details.flowId
      }
    }

    // Only incoming requests are accepted here, so this side is the responder. The other device
    // gets VERIFY_SAS_FALLBACK_MS to start SAS before this side does.
    override fun didAcceptVerificationRequest() {
      if (phase("accepted")) scope.launch { startSasFlow(VERIFY_SAS_FALLBACK_MS, this@VerifyDelegate, true, this@MatrixRustNative) }
    }

    override fun didStartSasVerification() { phase("started") }
    override fun didReceiveVerificationData(emojis: List<SessionVerificationEmoji>) { phase("emojis", emojis) }
    override fun didFail() { phase("failed") }
    override fun didCancel() { phase("cancelled") }
    override fun didFinish() { phase("verified") }
  }

  @ReactMethod
  fun getCryptoStatus(promise: Promise) {
    scope.launch { cryptoStatus(promise) }
  }

  @ReactMethod
  fun enableRecovery(promise: Promise) {
    scope.launch { enableRecoveryJob(promise) }
  }

  @ReactMethod
  fun recoverWithKey(recoveryKey: String, promise: Promise) {
    scope.launch { recoverWithKey(promise, recoveryKey) }
  }

  @ReactMethod
  fun resetRecoveryKey(promise: Promise) {
    scope.launch { ResetRecoveryKeyAction(promise, this@MatrixRustNative)() }
  }

  @ReactMethod
  fun nudgeOwnDeviceSignature(recoveryKey: String, promise: Promise) {
    scope.launch { nudgeOwnDeviceSignature(promise, recoveryKey) }
  }

  @ReactMethod
  fun beginCrossSigningReset(promise: Promise) {
    scope.launch { beginCrossSigningReset(promise, this@MatrixRustNative) }
  }

  @ReactMethod
  fun completeCrossSigningResetAndEnableRecovery(promise: Promise) {
    scope.launch { completeCrossSigningResetJob(promise) }
  }

  @ReactMethod
  fun waitForBackupUploadSteadyState(timeoutMs: Double, promise: Promise) {
    scope.launch { waitForBackupUploadSteadyStateJob(timeoutMs, promise) }
  }

  @ReactMethod
  fun discardRoomKey(roomId: String, promise: Promise) {
    scope.launch { discardRoomKeyJob(promise, roomId) }
  }

  @ReactMethod
  fun getUserVerificationStatus(userId: String, promise: Promise) {
    scope.launch { userVerificationStatus(promise, userId) }
  }

  @ReactMethod
  fun acceptIncomingVerification(expectedFlowId: String, promise: Promise) {
    scope.launch { acceptIncomingVerificationFlow(promise, expectedFlowId, this@MatrixRustNative) }
  }

  @ReactMethod
  fun approveVerification(promise: Promise) {
    scope.launch { approveVerificationFlow(promise, this@MatrixRustNative) }
  }

  @ReactMethod
  fun getVerificationState(promise: Promise) {
    promise.resolve(verifyStateMap())
  }

  // --- sending ---
  /** The room and timeline subscription a send started on; requireSameTimelineSub checks it still holds. */
  class SendFence(val roomId: String, val subId: Long)

  @ReactMethod
  fun sendTextMessage(roomId: String, body: String, promise: Promise) {
    val content = messageEventContentNew(MessageType.Text(TextMessageContent(body, null)))
    scope.launch { sendOnTimeline(roomId, promise) { fence, sub -> sendTextMessageHandle(fence, roomId, sub, content) } }
  }

  @ReactMethod
  fun sendHtmlMessage(roomId: String, body: String, htmlBody: String, promise: Promise) {
    val content = messageEventContentFromHtml(body, htmlBody)
    scope.launch { sendOnTimeline(roomId, promise) { fence, sub -> sendHtmlMessageHandle(fence, roomId, sub, content) } }
  }

  @ReactMethod
  fun sendHtmlMessageWithMentions(roomId: String, body: String, htmlBody: String, userIds: ReadableArray, promise: Promise) {
    val content = messageEventContentFromHtml(body, htmlBody).withMentions(Mentions((0 until userIds.size()).mapNotNull { userIds.getString(it) }, false))
    scope.launch { sendOnTimeline(roomId, promise) { fence, sub -> sendHtmlMessageWithMentionsHandle(fence, roomId, sub, content) } }
  }

  @ReactMethod
  fun sendImage(roomId: String, path: String, mimeType: String, width: Double, height: Double, promise: Promise) {
    scope.launch {
      sendAttachment("image", roomId, path, promise) { fence, sub, params, size ->
        sendImageHandle(fence, roomId, sub, params, ImageInfo(mimeType, size.toULong(), width.toLong().toULong(), height.toLong().toULong()))
      }
    }
  }

  @ReactMethod
  fun sendFile(roomId: String, path: String, mimeType: String, promise: Promise) {
    scope.launch { sendAttachment("file", roomId, path, promise) { fence, sub, params, size -> sendFileHandle(fence, roomId, sub, params, FileInfo(mimeType, size.toULong())) } }
  }

  @ReactMethod
  fun sendVideo(roomId: String, path: String, mimeType: String, thumbPath: String?, promise: Promise) {
    scope.launch {
      sendAttachment("video", roomId, path, promise) { fence, sub, params, size ->
        sendVideoHandle(fence, roomId, sub, params, thumbnailRef(thumbPath), videoInfo(probeVideo(path), mimeType, size))
      }
    }
  }

  @ReactMethod
  fun sendVoiceMessage(roomId: String, path: String, mimeType: String, durationMs: Double, waveform: ReadableArray, promise: Promise) {
    val levels = ArrayList((0 until waveform.size()).map { waveform.getDouble(it).toFloat() })
    scope.launch {
      sendAttachment("voice", roomId, path, promise) { fence, sub, params, size ->
        SendVoiceMessageHandle(this@MatrixRustNative, fence, roomId, sub, params, AudioInfo(Duration.ofMillis(durationMs.toLong()), size.toULong(), mimeType), levels).run()
      }
    }
  }

  @ReactMethod
  fun replyTextMessage(roomId: String, eventId: String, body: String, promise: Promise) {
    scope.launch { ReplyTextMessageAction(roomId, promise, body, eventId)() }
  }

  @ReactMethod
  fun replyHtmlMessage(roomId: String, eventId: String, body: String, htmlBody: String, promise: Promise) {
    scope.launch { ReplyHtmlMessageAction(roomId, promise, body, htmlBody, eventId)() }
  }

  @ReactMethod
  fun sendThreadReply(roomId: String, threadRootEventId: String, body: String, htmlBody: String, promise: Promise) {
    scope.launch { sendThreadReply(promise, roomId, threadRootEventId, htmlBody, body) }
  }

  @ReactMethod
  fun sendRaw(roomId: String, eventType: String, contentJson: String, promise: Promise) {
    scope.launch { sendRaw(promise, roomId, eventType, contentJson) }
  }

  @ReactMethod
  fun sendStateEvent(roomId: String, eventType: String, stateKey: String, contentJson: String, promise: Promise) {
    scope.launch { sendStateEvent(promise, roomId, eventType, stateKey, contentJson) }
  }

  @ReactMethod
  fun editTextMessage(roomId: String, targetEventId: String, newBody: String, promise: Promise) {
    scope.launch { editTextMessageJob(roomId, newBody, targetEventId, promise) }
  }

  @ReactMethod
  fun editHtmlMessage(roomId: String, eventId: String, newBody: String, newHtmlBody: String, promise: Promise) {
    scope.launch { online.meldafen.call.editHtmlMessage(roomId, promise, newBody, newHtmlBody, eventId) }
  }

  @ReactMethod
  fun editMediaCaption(roomId: String, targetEventId: String, newCaption: String, promise: Promise) {
    scope.launch { editMediaCaptionJob(roomId, newCaption, targetEventId, promise) }
  }

  @ReactMethod
  fun redactTimelineItem(roomId: String, itemId: String, reason: String?, promise: Promise) {
    scope.launch { online.meldafen.call.redactTimelineItem(roomId, promise, itemId, reason) }
  }

  @ReactMethod
  fun toggleReaction(roomId: String, eventId: String, key: String, promise: Promise) {
    scope.launch { online.meldafen.call.toggleReaction(roomId, promise, eventId, key) }
  }

  @ReactMethod
  fun resnapshotSendQueue(promise: Promise) {
    scope.launch { resnapshotSendQueueJob(promise) }
  }

  // --- notifications and QR login ---
  @ReactMethod
  fun fetchNotification(roomId: String, eventId: String, unfiltered: Boolean, homeserverUrl: String, userId: String, deviceId: String, accessToken: String, promise: Promise) {
    scope.launch { fetchNotificationJob(roomId, eventId, unfiltered, homeserverUrl, userId, deviceId, accessToken, promise) }
  }

  @ReactMethod
  fun grantLoginWithQrCode(promise: Promise) {
    startQrLoginScanner(promise)
  }
}
