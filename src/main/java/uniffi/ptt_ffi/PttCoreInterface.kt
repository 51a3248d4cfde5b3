/*
 * Declares the boundary between the platform and the push-to-talk core. The platform pushes inputs
 * into the core: key, BLE, USB, SPP and intent presses, mic PCM, relay and mesh bytes, and
 * location, motion and battery readings. Most of these calls are stamped with the same monotonic
 * nowMs. Input calls return nothing, so their effects are read back by calling pollEvent and
 * pollOutput until each returns null, or through the plain getters. nextWakeupMs gives the time at
 * which the platform should call tick again. Fallible methods carry @Throws(PttException::class),
 * which declares the exception to Java callers; the remaining methods declare none.
 */
package uniffi.ptt_ffi

/**
 * The core's foreign interface: inputs are pushed together with the caller's
 * monotonic `nowMs`, events and outputs are pulled via the `poll*` methods.
 */
public interface PttCoreInterface {
    
    /**
     * Answers a call on group, using the id bytes that createGroup, createGroupOnChannel or join
     * return. It returns nothing and declares no exception, so the caller sees the result only
     * through the poll methods or the getters.
     */
    public fun `answerCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Answers the roll call on group. pendingRollCall reads that roll call beforehand, and
     * setPttAnswersRollCall decides whether a PTT press counts as an answer.
     */
    public fun `answerRollCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Ingest a signed provisioning bundle.
     */
    @kotlin.Throws(PttException::class)
    public fun `applyProvision`(`bundle`: kotlin.ByteArray, `nowMs`: kotlin.ULong): FfiProvisionResult
    
    /**
     * Drop the per-user location mode for `group`.
     */
    public fun `clearUserLocationMode`(`group`: kotlin.ByteArray)
    
    /**
     * Create a group; returns its id.
     */
    @kotlin.Throws(PttException::class)
    public fun `createGroup`(`name`: kotlin.String, `nowMs`: kotlin.ULong): kotlin.ByteArray
    
    /**
     * Create a group on a voice channel.
     */
    @kotlin.Throws(PttException::class)
    public fun `createGroupOnChannel`(`name`: kotlin.String, `channel`: kotlin.UByte?, `nowMs`: kotlin.ULong): kotlin.ByteArray
    
    /**
     * Create a group on a voice channel, optionally with extended reach.
     */
    @kotlin.Throws(PttException::class)
    public fun `createGroupWithReach`(`name`: kotlin.String, `channel`: kotlin.UByte?, `extendedReach`: kotlin.Boolean, `nowMs`: kotlin.ULong): kotlin.ByteArray
    
    /**
     * This device's id.
     */
    public fun `deviceId`(): kotlin.ByteArray
    
    /**
     * The device-profile id provisioned for this terminal.
     */
    public fun `deviceProfileId`(): kotlin.String
    
    /**
     * Ends the call on group at nowMs. Like answerCall, it has no return value and declares no
     * exception.
     */
    public fun `endCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Ends the roll call on group. Unlike startRollCall and answerRollCall, it takes no nowMs.
     */
    public fun `endRollCall`(`group`: kotlin.ByteArray)
    
    /**
     * Enroll this device via an enrollment link.
     */
    @kotlin.Throws(PttException::class)
    public fun `enroll`(`link`: kotlin.String, `nowMs`: kotlin.ULong)
    
    /**
     * This device's enrollment state.
     */
    public fun `enrollment`(): FfiEnrollment
    
    /**
     * Export the core state.
     */
    @kotlin.Throws(PttException::class)
    public fun `exportState`(): kotlin.ByteArray?
    
    public fun `fillSpeaker`(`samples`: kotlin.Int, `nowMs`: kotlin.ULong): List<kotlin.Short>
    
    /**
     * Raw-bytes variant of [`PttCoreInterface.fillSpeaker`].
     */
    public fun `fillSpeakerBytes`(`samples`: kotlin.Int, `nowMs`: kotlin.ULong): SpeakerChunk
    
    /**
     * This device's fingerprint.
     */
    public fun `fingerprint`(): kotlin.String
    
    /**
     * The free-relay dial target.
     */
    public fun `freeRelay`(): kotlin.String
    
    /**
     * Every known group.
     */
    public fun `groups`(): List<FfiGroup>
    
    /**
     * The long-term identity public key bytes.
     */
    public fun `identityPublicBytes`(): kotlin.ByteArray
    
    /**
     * Import a signed group descriptor.
     */
    public fun `importDescriptor`(`signedDescriptor`: kotlin.ByteArray, `nowMs`: kotlin.ULong): kotlin.ByteArray
    
    /**
     * External BLE input link down.
     */
    public fun `inputBleDisconnect`(`nowMs`: kotlin.ULong)
    
    /**
     * External BLE input button state.
     */
    public fun `inputBleMask`(`mask`: kotlin.Byte, `nowMs`: kotlin.ULong)
    
    /**
     * Control-intent input with its integer extras.
     */
    public fun `inputIntent`(`action`: kotlin.String, `extras`: List<IntExtra>, `nowMs`: kotlin.ULong)
    
    /**
     * Local key event; `code` is the platform key code.
     */
    public fun `inputKey`(`code`: kotlin.Int, `down`: kotlin.Boolean, `nowMs`: kotlin.ULong)
    
    /**
     * One line received from an SPP input link.
     */
    public fun `inputSppLine`(`line`: kotlin.String, `nowMs`: kotlin.ULong)
    
    /**
     * External USB input report: report `code` and current `state`.
     */
    public fun `inputUsbReport`(`code`: kotlin.Byte, `state`: kotlin.Byte, `nowMs`: kotlin.ULong)
    
    /**
     * This group's invite link.
     */
    public fun `inviteLink`(`group`: kotlin.ByteArray): kotlin.String
    
    /**
     * Accept an invite; returns the joined group id.
     */
    @kotlin.Throws(PttException::class)
    public fun `join`(`invite`: kotlin.String, `nowMs`: kotlin.ULong): kotlin.ByteArray
    
    /**
     * Leaves group at nowMs. Failures arrive as PttException rather than as a return value, and
     * groups() read afterwards lists the groups that remain.
     */
    @kotlin.Throws(PttException::class)
    public fun `leaveGroup`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Reads the current GPS mode as an FfiGpsMode. It takes no nowMs, so it reflects the state
     * left by the inputs and ticks already pushed.
     */
    public fun `locationGpsMode`(): FfiGpsMode
    
    /**
     * Reads the location status snapshot. setLocation, setLocationInputs and setLocationLocalTime
     * are the inputs that feed this location state.
     */
    public fun `locationStatus`(): FfiLocationStatus
    
    /**
     * Mesh neighbour link down.
     */
    public fun `meshNeighbourDown`(`link`: kotlin.Int, `neighbour`: kotlin.ULong, `nowMs`: kotlin.ULong)
    
    /**
     * Mesh neighbour link up.
     */
    public fun `meshNeighbourUp`(`link`: kotlin.Int, `neighbour`: kotlin.ULong, `maxFrameLen`: kotlin.UInt, `nowMs`: kotlin.ULong)
    
    /**
     * When the platform should next call `tick`.
     */
    public fun `nextWakeupMs`(): kotlin.ULong?
    
    /**
     * Export the offline trail bundle.
     */
    public fun `offlineTrailExport`(): kotlin.String?
    
    /**
     * Import a peer's offline trail bundle.
     */
    @kotlin.Throws(PttException::class)
    public fun `offlineTrailImport`(`json`: kotlin.String): kotlin.Boolean
    
    /**
     * Revision of the offline trail.
     */
    public fun `offlineTrailRevision`(): kotlin.ULong
    
    /**
     * Delivers bytes received from neighbour over mesh link. The link and neighbour arguments
     * identify the same pair that meshNeighbourUp and meshNeighbourDown take, and meshNeighbourUp
     * also supplies that link's maxFrameLen.
     */
    public fun `onMeshBytes`(`link`: kotlin.Int, `neighbour`: kotlin.ULong, `bytes`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Delivers bytes received from the relay connection, while onRelayDatagram carries the relay's
     * UDP datagrams. The relay session itself is bracketed by relayConnected and
     * relayDisconnected.
     */
    public fun `onRelayBytes`(`bytes`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * One inbound UDP datagram from the relay.
     */
    public fun `onRelayDatagram`(`bytes`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * The pending roll call for `group`.
     */
    public fun `pendingRollCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong): FfiPendingRollCall
    
    /**
     * Which group is currently playing.
     */
    public fun `playingGroup`(): kotlin.ByteArray?
    
    public fun `pollEvent`(): FfiEvent?
    
    /**
     * Pull one queued output; `null` when drained.
     */
    public fun `pollOutput`(): FfiOutput?
    
    /**
     * Every control-intent action string the provisioned profile binds.
     */
    public fun `profileIntentActions`(): List<kotlin.String>
    
    /**
     * Press of the second PTT control. It pairs with ptt2Up the way pttDown pairs with pttUp, and
     * both take the monotonic nowMs.
     */
    public fun `ptt2Down`(`nowMs`: kotlin.ULong)
    
    /**
     * Release of the second PTT control, sent after ptt2Down. Because the clock is monotonic, its
     * nowMs is never earlier than the press time.
     */
    public fun `ptt2Up`(`nowMs`: kotlin.ULong)
    
    /**
     * PTT press. `nowMs` = monotonic ms.
     */
    public fun `pttDown`(`nowMs`: kotlin.ULong)
    
    /**
     * PTT release matching pttDown. Its nowMs comes from the same monotonic clock, so it is never
     * smaller than the press time.
     */
    public fun `pttUp`(`nowMs`: kotlin.ULong)
    
    /**
     * One mic frame of PCM samples.
     */
    public fun `pushMic`(`pcm`: List<kotlin.Short>, `nowMs`: kotlin.ULong)
    
    /**
     * Raw-bytes variant of [`PttCoreInterface.pushMic`].
     */
    public fun `pushMicBytes`(`pcm`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Relay connection established.
     */
    @kotlin.Throws(PttException::class)
    public fun `relayConnected`(`nowMs`: kotlin.ULong)
    
    /**
     * Relay connection lost.
     */
    public fun `relayDisconnected`(`nowMs`: kotlin.ULong)
    
    /**
     * Whether the relay target is the alternate.
     */
    public fun `relayOnAlternate`(): kotlin.Boolean
    
    /**
     * The relay target `host:port`.
     */
    public fun `relayTarget`(): kotlin.String
    
    /**
     * Instantaneous relay UDP link state.
     */
    public fun `relayUdpActive`(): kotlin.Boolean
    
    /**
     * Removes member, a device id of the kind deviceId returns, from group at nowMs. Failures
     * arrive as PttException, whose cases include NotAdmin and UnknownPeer.
     */
    @kotlin.Throws(PttException::class)
    public fun `removeMember`(`group`: kotlin.ByteArray, `member`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Requests a call with peer at nowMs, where peer is a byte id like the one sendPrivateText
     * takes. A failure arrives as PttException instead of a return value.
     */
    @kotlin.Throws(PttException::class)
    public fun `requestCall`(`peer`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Returns the roll call for group as an FfiRollCall. It takes no nowMs and throws PttException
     * on failure, while startRollCall returns a UInt for a roll call it starts.
     */
    @kotlin.Throws(PttException::class)
    public fun `rollCall`(`group`: kotlin.ByteArray): FfiRollCall
    
    /**
     * The user's reply to a safety warning.
     */
    public fun `safetyAnswerOk`(`nowMs`: kotlin.ULong)
    
    /**
     * The current safety status.
     */
    public fun `safetyStatus`(): FfiSafetyStatus
    
    /**
     * Hands a JSON string to the core and returns a Boolean. No exception is declared, so that
     * Boolean is the only result the caller sees; offlineTrailImport also takes JSON but declares
     * PttException.
     */
    public fun `sendDevice`(`json`: kotlin.String): kotlin.Boolean
    
    /**
     * Send a private text to one peer.
     */
    @kotlin.Throws(PttException::class)
    public fun `sendPrivateText`(`peer`: kotlin.ByteArray, `text`: kotlin.String, `nowMs`: kotlin.ULong): kotlin.ULong
    
    /**
     * Send a pre-set status `code` on `group`.
     */
    @kotlin.Throws(PttException::class)
    public fun `sendStatus`(`group`: kotlin.ByteArray, `code`: kotlin.UByte, `nowMs`: kotlin.ULong): kotlin.ULong
    
    /**
     * Send a text on `group`.
     */
    @kotlin.Throws(PttException::class)
    public fun `sendText`(`group`: kotlin.ByteArray, `text`: kotlin.String, `nowMs`: kotlin.ULong): kotlin.ULong
    
    /**
     * Set this core's active group.
     */
    public fun `setActiveGroup`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
    
    /**
     * Live battery percentage.
     */
    public fun `setBattery`(`pct`: kotlin.UByte?)
    
    /**
     * Set this device's hello JSON.
     */
    public fun `setDeviceHello`(`json`: kotlin.String)
    
    /**
     * Set the free-relay URL.
     */
    public fun `setFreeRelay`(`url`: kotlin.String)
    
    /**
     * Feed the latest location fix.
     */
    public fun `setLocation`(`fix`: FfiLocation)
    
    /**
     * Batched location inputs: last fix, motion, battery and charging state.
     */
    public fun `setLocationInputs`(`fix`: FfiLocationSample?, `motion`: FfiMotion, `battery`: kotlin.UByte?, `charging`: kotlin.Boolean, `nowMs`: kotlin.ULong)
    
    /**
     * Set the local weekday and minute of day.
     */
    public fun `setLocationLocalTime`(`weekday`: kotlin.UByte, `minuteOfDay`: kotlin.UShort)
    
    /**
     * Designate this device's priority group.
     */
    public fun `setPriorityGroup`(`group`: kotlin.ByteArray)
    
    /**
     * Whether PTT answers a roll call.
     */
    public fun `setPttAnswersRollCall`(`on`: kotlin.Boolean)
    
    /**
     * Set the alternate relay targets.
     */
    public fun `setRelayAlternates`(`urls`: List<kotlin.String>)
    
    /**
     * One motion sample for the safety detectors.
     */
    public fun `setSafetyInputs`(`event`: FfiMotionEvent, `nowMs`: kotlin.ULong)
    
    /**
     * Mark a group's scanning on/off.
     */
    @kotlin.Throws(PttException::class)
    public fun `setScan`(`group`: kotlin.ByteArray, `on`: kotlin.Boolean)
    
    /**
     * Designate this device's secondary group.
     */
    public fun `setSecondaryGroup`(`group`: kotlin.ByteArray)
    
    /**
     * Install this user's location mode for `group`.
     */
    @kotlin.Throws(PttException::class)
    public fun `setUserLocationMode`(`group`: kotlin.ByteArray, `mode`: FfiLocationMode)
    
    /**
     * Install this device's user safety policy.
     */
    public fun `setUserSafety`(`policy`: FfiSafetyPolicy)
    
    /**
     * This core's signed descriptor for `group`.
     */
    public fun `signedDescriptor`(`group`: kotlin.ByteArray): kotlin.ByteArray?
    
    /**
     * Acknowledge SOS `sosId` from `from`.
     */
    public fun `sosAck`(`from`: kotlin.ByteArray, `sosId`: kotlin.UInt, `nowMs`: kotlin.ULong)
    
    /**
     * Cancel the active SOS.
     */
    public fun `sosCancel`(`nowMs`: kotlin.ULong)
    
    /**
     * The SOS delivery state.
     */
    public fun `sosDelivery`(): FfiSosDelivery
    
    /**
     * Trigger an SOS.
     */
    public fun `sosTrigger`(`nowMs`: kotlin.ULong)
    
    /**
     * Start a roll call on `group`.
     */
    @kotlin.Throws(PttException::class)
    public fun `startRollCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong): kotlin.UInt
    
    /**
     * One control cycle at monotonic `nowMs`.
     */
    public fun `tick`(`nowMs`: kotlin.ULong)
    
    /**
     * Empty companion, so extension functions can be attached to the interface's companion.
     */
    public companion object
    
}
