/*
 * Collects many small, unrelated callbacks in one class and picks the behaviour for several of
 * them from the integer kind given at construction. The kind matters in three methods: parseKey
 * chooses between two key formats, provide chooses which configuration flag to read, and dispatch
 * chooses which listener method to call. The companion object holds one shared instance per kind,
 * plus static helpers for MD5 hex digests, event-name checks and main-thread detection. The other
 * methods ignore kind: they fetch task results, build components, copy byte ranges, rank codecs,
 * check text with a model, or do nothing.
 */
package unnamed

import android.os.Bundle
import android.os.Looper
import android.util.Log

import com.facebook.FacebookException
import com.google.android.gms.ads.VideoController
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.components.ComponentRegistrar

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.Executor
import java.util.regex.Matcher
import java.util.regex.Pattern

class AnalyticsUtils : ValueExtractor, Continuation<Any?, Any?>, ComponentBuilder, EventCallbackDispatcher,
        AdCallbackDispatcher, SerializedKeyParser, ParametersProtoSerializer, CodecScorer, LogStorage,
        BundleEventLogger, ListenerDispatcher, ByteRangeCopier, Launcher, ValueProvider
{
    // Selects the branch taken in parseKey, provide and dispatch; kinds with no matching case fall
    // through to each method's else branch.
    val kind : Int

    constructor(typeID: Int) : super() {
        kind = typeID
    }

    constructor(host: LaunchHost) : super() {
        // Instances built from a launch host always get kind 21, which has no case of its own in
        // provide, parseKey or dispatch.
        kind = 21
    }

    companion object {
        @JvmField var debugEnabled = false

        @JvmField var traceEnabled = false

        /**
         * Shared instances, one per kind, so callers can reuse a fixed behaviour without building
         * a new object.
         */
        @JvmField val TYPE_0 = AnalyticsUtils(0)

        @JvmField val TYPE_1 = AnalyticsUtils(1)

        @JvmField val TYPE_2 = AnalyticsUtils(2)

        @JvmField val TYPE_3 = AnalyticsUtils(3)

        @JvmField val TYPE_4 = AnalyticsUtils(4)

        @JvmField val TYPE_5 = AnalyticsUtils(5)

        @JvmField val TYPE_6 = AnalyticsUtils(6)

        @JvmField val TYPE_7 = AnalyticsUtils(7)

        @JvmField val TYPE_8 = AnalyticsUtils(8)

        @JvmField val TYPE_9 = AnalyticsUtils(9)

        @JvmField val TYPE_10 = AnalyticsUtils(10)

        @JvmField val TYPE_11 = AnalyticsUtils(11)

        @JvmField val TYPE_20 = AnalyticsUtils(20)

        @JvmField val TYPE_22 = AnalyticsUtils(22)

        @JvmField val TYPE_23 = AnalyticsUtils(23)

        @JvmField val TYPE_24 = AnalyticsUtils(24)

        @JvmField val TYPE_25 = AnalyticsUtils(25)

        @JvmField val TYPE_26 = AnalyticsUtils(26)

        @JvmField val TYPE_27 = AnalyticsUtils(27)

        @JvmField val TYPE_28 = AnalyticsUtils(28)

        @JvmStatic
        fun md5Hash(toConvert: String): String {
            try
            {
                // Hashes the UTF-8 bytes of the input and hex-encodes the 16-byte digest.
                val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
                messageDigest.update(toConvert.toByteArray(Charset.forName("UTF-8")))
                val hash: ByteArray = messageDigest.digest()
                return HexEncoding.encode(hash);
            }
            catch (e: NoSuchAlgorithmException)
            {
                // Failures return the one-character strings "0" or "1" instead of a digest, so
                // callers get a value that is never a 32-character hex string.
                return "0";
            }
            catch (e: UnsupportedEncodingException)
            {
                return "1";
            }
        }

        @JvmStatic
        fun validateEventName(name: String?) {
            // Null, empty or longer-than-40-character names go to raiseInvalid before any pattern
            // check; a null name is shown as "<None Provided>" in the message.
            if (name == null || name.isEmpty() || name.length > 40) {
                val charCount: Int = 40
                val type: String = if (name == null) "<None Provided>" else name
                val format: String = String.format(Locale.ROOT, "Identifier '%s' must be less than %d characters", *arrayOf<Any?>(type, charCount))
                FailureHelper.raiseInvalid(format)
            } else if (!synchronized(EventNameCache.validatedNames) { EventNameCache.validatedNames.contains(name) }) {
                // The first character must be a letter, digit or underscore, and later characters
                // may also be spaces or hyphens; for example "my event-1" matches, while " event"
                // and "-event" do not.
                val EVENT_NAME_PATTERN: Pattern = Pattern.compile("^[0-9a-zA-Z_]+[0-9a-zA-Z _-]*$")
                val matcher: Matcher = EVENT_NAME_PATTERN.matcher(name)
                if (!matcher.matches()) {
                    val format: String = String.format(
                            "Skipping event named '%s' due to illegal name - must be under 40 chars and alphanumeric, _, - or space, and not start with a space or hyphen.",
                            *arrayOf<Any>(name)
                    )
                    throw FacebookException(format)
                }
                // A name is cached only after it matches, so a rejected name is checked again, and
                // throws again, on every call.
                synchronized(EventNameCache.validatedNames) {
                    EventNameCache.validatedNames.add(name)
                }
            }
        }

        @JvmStatic
        fun isMainThread(): Boolean {
            // A thread with no Looper gets null from myLooper, so this returns false on such
            // threads.
            return Looper.myLooper() == Looper.getMainLooper()
        }
    }

    override fun extract(holder: ValueHolder) : Any? {
        // Returns the value of the entry held by the holder's source.
        return holder.source.entry.value
    }

    override fun logEvent(bundle: Bundle?) {
        // The bundle is never read; the method only writes a debug line, and only when the
        // Crashlytics tag is loggable at level 3 (Log.DEBUG).
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            android.util.Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null)
        }
    }

    override fun create(container: DependencyContainer) : Any? {
        // Looks up the Executor registered under the ExecutorQualifier qualifier and wraps it in
        // an ExecutorClient.
        val executor = container.resolve(QualifiedType(ExecutorQualifier::class.java, Executor::class.java)) as Executor
        return ExecutorClient(executor)
    }

    // Storage calls in this class do nothing: writes are dropped, reads return null, and close and
    // clear have no effect.
    override fun write(timestamp: Long, message: String?) {}

    fun wrapComponents(registrar: ComponentRegistrar): List<Any?> {
        val list = ArrayList<Any?>()
        // Walks the registrar's components in order; each named spec is replaced by a copy, and
        // unnamed specs are added unchanged.
        for (component in registrar.components as List<ComponentSpec>) {
            var spec = component
            val name = spec.name
            if (name != null) {
                // Rebuild the component around a factory that carries its name.
                val factory = NamedFactory(2, name, spec)
                // The copy keeps every field of the spec except the factory, which is replaced by
                // a NamedFactory built with the name and the original spec.
                spec = ComponentSpec(name, spec.providedInterfaces, spec.dependencies, spec.instantiation, spec.type, factory, spec.publishedEvents)
            }
            list.add(spec)
        }
        return list
    }

    fun hasIntegrityIssue(s: String?): Boolean {
        val crashing = CrashShield.crashingObjects
        // Objects listed in CrashShield.crashingObjects are not checked again and count as having
        // no issue.
        if (crashing.contains(this)) {
            return false
        }
        val contains: Boolean
        try {
            contains = crashing.contains(this)
        } catch (e: Throwable) {
            CrashShield.handleThrowable(this, e)
            return false
        }
        // The result is true only when the model returns a first prediction other than "none"; a
        // null prediction array or a null first entry becomes "none", which gives false.
        var prediction: String? = null
        if (!contains) {
            try {
                // The model receives a 30-element feature row set to zero, together with the text.
                val features = FloatArray(30)
                for (index in 0 until 30) {
                    features[index] = 0.0f
                }
                val predictions = ModelInference.predict(ModelTask.MTML_INTEGRITY_DETECT, arrayOf(features), arrayOf(s))
                prediction = if (predictions != null) predictions[0] ?: "none" else "none"
            } catch (e: Throwable) {
                try {
                    // Throwables from the model are passed to CrashShield, and a throwable raised
                    // while handling them also makes the method return false.
                    CrashShield.handleThrowable(this, e)
                } catch (e2: Throwable) {
                    CrashShield.handleThrowable(this, e2)
                    return false
                }
            }
        }
        try {
            return "none" != prediction
        } catch (e: Throwable) {
            CrashShield.handleThrowable(this, e)
            return false
        }
    }

    @Throws(IOException::class)
    override fun then(task: Task<Any?>) : Any? {
        // Turns a finished Task into its Bundle result; an unsuccessful task is logged at debug
        // level under the "Rpc" tag.
        if (task.isSuccessful()) {
            return task.getResult() as Bundle
        }
        if (Log.isLoggable("Rpc", 3)) Log.d("Rpc", "Error making request: " + task.getException())
        // Failure is rethrown as an IOException with the message "SERVICE_NOT_AVAILABLE" and the
        // task's exception as its cause.
        throw IOException("SERVICE_NOT_AVAILABLE", task.getException())
    }

    @Throws(GeneralSecurityException::class)
    override fun parseKey(serialization: SerializedKey) : CryptoKey? {
        when (kind)
        {
            // Kind 9 accepts only ChaCha20Poly1305 keys; every other kind accepts only AES-CMAC
            // keys, and a type URL that does not match goes to raiseArgument.
            9 -> {
                if (serialization.typeUrl as String == "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key") {
                    try {
                        val chaCha20Poly1305Key: ChaCha20Poly1305KeyMessage = ChaCha20Poly1305KeyMessage.parseFrom(serialization.value as ProtoBytes, ExtensionRegistryRef.EMPTY)
                        if (chaCha20Poly1305Key.getVersion() != 0) {
                            // Only version 0 is accepted; any other version throws before any key
                            // material is read.
                            throw GeneralSecurityException("Only version 0 keys are accepted")
                        }
                        // The key's output-prefix variant comes from the serialization's prefix
                        // type; the key bytes are copied, and the optional id requirement is
                        // passed through as is.
                        return ChaCha20Poly1305KeyFactory.create(ChaChaProtoSerializer.toVariant(serialization.outputPrefixType as OutputPrefixKind), KeyMaterial.copyFrom(chaCha20Poly1305Key.getKeyValue().toByteArray()), serialization.idRequirement as Int?)
                    } catch (e: ProtoParseException) {
                        SecurityErrors.raise("Parsing ChaCha20Poly1305Key failed")
                    }
                } else {
                    FailureHelper.raiseArgument("Wrong type URL in call to ChaCha20Poly1305ProtoSerialization.parseKey")
                }
            }

            else -> {
                if (serialization.typeUrl as String == "type.googleapis.com/google.crypto.tink.AesCmacKey") {
                    try {
                        val aesCmacKey : AesCmacKeyMessage = AesCmacKeyMessage.parseFrom(serialization.value as ProtoBytes, ExtensionRegistryRef.EMPTY)
                        if (aesCmacKey.getVersion() != 0) {
                            throw GeneralSecurityException("Only version 0 keys are accepted")
                        }
                        // The key size comes from the length of the serialized key bytes, and the
                        // tag size from the serialized params. For example, 32 key bytes give a
                        // 32-byte key size.
                        val paramsBuilder : ParametersBuilder = ParametersBuilder(14)
                        paramsBuilder.setKeySize(aesCmacKey.getKeyValue().size())
                        paramsBuilder.setTagSize(aesCmacKey.getParams().getTagSize())
                        paramsBuilder.variant = AesCmacProtoSerializer.toVariant(serialization.outputPrefixType as OutputPrefixKind)
                        val aesCmacParams: AesCmacParams = paramsBuilder.build()
                        val keyBuilder: KeyBuilder = KeyBuilder(13)
                        keyBuilder.keyBytes = null
                        keyBuilder.idRequirement = null
                        keyBuilder.parameters = aesCmacParams
                        keyBuilder.keyBytes = KeyMaterial.copyFrom(aesCmacKey.getKeyValue().toByteArray())
                        keyBuilder.idRequirement = serialization.idRequirement as Int?
                        return keyBuilder.build()
                    } catch (e: ProtoParseException) {
                        SecurityErrors.raise("Parsing AesCmacKey failed")
                    } catch (e: IllegalArgumentException) {
                        SecurityErrors.raise("Parsing AesCmacKey failed")
                    }
                } else {
                    FailureHelper.raiseArgument("Wrong type URL in call to AesCmacProtoSerialization.parseKey")
                }
            }
        }

        // Reached only when one of the raise helpers above returns instead of throwing.
        return null;
    }

    @Throws(GeneralSecurityException::class)
    override fun serializeParameters(parameters: CryptoParameters): SerializedParameters
    {
        // Builds a key template for AES-CTR-HMAC AEAD from the parameters. The IV size and AES key
        // size go into the AES-CTR format, the tag size, hash and HMAC key size go into the HMAC
        // format, and both formats are nested in one key format.
        val key = parameters as AesCtrHmacAeadParams
        val templateBuilder: TemplateBuilder = KeyTemplateMessage.newBuilder()
        templateBuilder.setTypeUrl("type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey")
        val formatBuilder: ProtoBuilder = AesCtrHmacAeadKeyFormatMessage.newBuilder()
        val aesCtrFormatBuilder: ProtoBuilder = AesCtrKeyFormatMessage.newBuilder()
        val aesCtrParamsBuilder : ProtoBuilder = AesCtrParamsMessage.newBuilder()
        val ivSize = key.ivSize
        // Each static setter writes into the builder's current instance, so ensureMutable is
        // called before every write.
        aesCtrParamsBuilder.ensureMutable()
        AesCtrParamsMessage.setIvSize(aesCtrParamsBuilder.instance as AesCtrParamsMessage, ivSize)
        val aesCtrKey: AesCtrParamsMessage = aesCtrParamsBuilder.build() as AesCtrParamsMessage
        aesCtrFormatBuilder.ensureMutable()
        AesCtrKeyFormatMessage.setParams(aesCtrFormatBuilder.instance as AesCtrKeyFormatMessage, aesCtrKey)
        val aesKeySize: Int = key.aesKeySize
        aesCtrFormatBuilder.ensureMutable()
        AesCtrKeyFormatMessage.setKeySize(aesCtrFormatBuilder.instance as AesCtrKeyFormatMessage, aesKeySize)
        val aesCtrFormat = aesCtrFormatBuilder.build() as AesCtrKeyFormatMessage
        formatBuilder.ensureMutable()
        AesCtrHmacAeadKeyFormatMessage.setAesCtrKeyFormat(formatBuilder.instance as AesCtrHmacAeadKeyFormatMessage, aesCtrFormat)
        val hmacFormatBuilder : ProtoBuilder = HmacKeyFormatMessage.newBuilder()
        val hmacParamsBuilder : ProtoBuilder = HmacParamsMessage.newBuilder()
        val tagSize = key.tagSize
        hmacParamsBuilder.ensureMutable()
        HmacParamsMessage.setTagSize(hmacParamsBuilder.instance as HmacParamsMessage, tagSize)
        val hashKind = key.hashType
        // SHA-512 is the starting value; it is kept only when the hash is SHA-512, because any
        // hash not listed throws.
        var hashType = HashTypeProto.SHA512 as HashTypeProto
        if (HashKind.SHA1 == hashKind) {
            hashType = HashTypeProto.SHA1
        } else if (HashKind.SHA224 == hashKind) {
            hashType = HashTypeProto.SHA224
        } else if (HashKind.SHA256 == hashKind) {
            hashType = HashTypeProto.SHA256
        } else if (HashKind.SHA384 == hashKind) {
            hashType = HashTypeProto.SHA384
        } else if (HashKind.SHA512 != hashKind) {
            throw GeneralSecurityException("Unable to serialize HashType $hashKind")
        }
        hmacParamsBuilder.ensureMutable()
        HmacParamsMessage.setHash(hmacParamsBuilder.instance as HmacParamsMessage, hashType)
        val hmacParams = hmacParamsBuilder.build() as HmacParamsMessage
        hmacFormatBuilder.ensureMutable()
        HmacKeyFormatMessage.setParams(hmacFormatBuilder.instance as HmacKeyFormatMessage, hmacParams)
        val hmacKeySize = key.hmacKeySize
        hmacFormatBuilder.ensureMutable()
        HmacKeyFormatMessage.setKeySize(hmacFormatBuilder.instance as HmacKeyFormatMessage, hmacKeySize)
        val aesCTRHMAC: HmacKeyFormatMessage = hmacFormatBuilder.build() as HmacKeyFormatMessage
        formatBuilder.ensureMutable()
        AesCtrHmacAeadKeyFormatMessage.setHmacKeyFormat(formatBuilder.instance as AesCtrHmacAeadKeyFormatMessage, aesCTRHMAC)
        templateBuilder.setValue((formatBuilder.build() as AesCtrHmacAeadKeyFormatMessage).toByteString())
        val variant = key.variant
        // NO_PREFIX maps to the RAW output prefix, TINK and CRUNCHY map to themselves, and any
        // other variant throws.
        var outputPrefix = OutputPrefixKind.RAW
        if (VariantKind.TINK == variant) {
            outputPrefix = OutputPrefixKind.TINK
        } else if (VariantKind.CRUNCHY == variant) {
            outputPrefix = OutputPrefixKind.CRUNCHY
        } else if (VariantKind.NO_PREFIX != variant) {
            throw GeneralSecurityException("Unable to serialize variant: $variant")
        }
        templateBuilder.setOutputPrefixType(outputPrefix)
        val serialization = SerializedParameters.create(templateBuilder.build() as KeyTemplateMessage)
        return serialization
    }

    override fun readBytes(): ByteArray? {
        return null
    }

    override fun copyRange(source: ByteArray, offset: Int, length: Int): ByteArray {
        // Returns a new array with length bytes copied from source starting at offset; for
        // example, offset 2 and length 3 copy source[2], source[3] and source[4]. A negative
        // length or a range that runs past the source makes the allocation or arraycopy throw.
        val copy = ByteArray(length)
        System.arraycopy(source, offset, copy, 0, length)
        return copy
    }

    override fun closeStore() {
    }

    override fun clearStore() {
    }

    override fun readText(): String? {
        return null
    }

    override fun score(o: Any?) : Int {
        val name = (o as CodecInfo).name
        // Ranks a codec by its name: "OMX.google" and "c2.android" prefixes score 1, and
        // "OMX.MTK.AUDIO.DECODER.RAW" scores -1 only when sdkInt is below 26. Every other codec
        // scores 0.
        return if (name.startsWith("OMX.google")) {
            1
        } else if (name.startsWith("c2.android")) {
            1
        } else if (DeviceInfo.sdkInt >= 26 || !name.equals("OMX.MTK.AUDIO.DECODER.RAW")) {
            0
        } else {
            -1
        }
    }

    override fun provide() : Any? {
        // Each branch first touches its flag holder's supplier and discards the value, then reads
        // one flag with its default. For example, kind 25 reads measurement.upload.max_bundles
        // with default 100 and returns it as an Int.
        when (kind)
        {
            20 -> {
                StringFlagsHolder.instance.supplier.value as StringFlags
                return StringFlags.stringSetting.get() as String
            }
            22 -> {
                UploadFlagsHolder.supplier.get()
                return UploadFlags.factory.createLongFlag(50, 5000L, "measurement.sgtm.upload.min_delay_after_startup").get() as Long
            }
            23 -> {
                UploadFlagsHolder.supplier.get()
                return UploadFlags.factory.createLongFlag(53, 86400000L, "measurement.upload.stale_data_deletion_interval").get() as Long
            }
            24 -> {
                TestFlagsHolder.supplier.get()
                return TestFlags.factory.createStringFlag(5, "measurement.test.string_flag", "---").get() as String
            }
            25 -> {
                UploadFlagsHolder.supplier.get()
                return (UploadFlags.factory.createLongFlag(67, 100L, "measurement.upload.max_bundles").get() as Long).toInt()
            }
            26 -> {
                UploadFlagsHolder.supplier.get()
                return UploadFlags.factory.createLongFlag(57, 864000000L, "measurement.rb.attribution.max_queue_time").get() as Long
            }
            27 -> {
                BooleanFlagsHolder.instance.supplier.value as BooleanFlags
                return BooleanFlags.booleanSetting.get() as Boolean
            }
            28 -> {
                AttributionFlagsHolder.supplier.get()
                return AttributionFlags.factory.createBooleanFlag(1, "measurement.rb.attribution.client2", true).get() as Boolean
            }
            else -> return -1
        }
    }

    override fun dispatch(o: Any?) {
        // Kinds 4, 5 and 6 call their own listener types; every other kind casts the argument to
        // AdCallbackSink, so a listener of the wrong type throws ClassCastException.
        when (kind)
        {
            4 -> (o as AdEventSink).handleEvent()
            5 -> (o as AdStateSink).handleState()
            6 -> (o as VideoController.VideoLifecycleCallbacks).onVideoStart()
            else -> (o as AdCallbackSink).handleCallback()
        }
    }

    override fun launch(s: String?): Boolean {
        // Starts a new thread for the string and returns true right away, without waiting for the
        // thread or checking its outcome.
        LaunchThread(s).start()
        return true
    }
}
