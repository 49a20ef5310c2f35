/*
 * Multiplexes many unrelated roles through one class: an integer kind tag plus two untyped slots,
 * first and second, whose contents each constructor chooses. Every method casts the slots to the
 * types its role expects. For example, kind 25 pairs an image loader with a hardware-bitmap
 * service used by buildOptions and adjustOptions, and kind 26 pairs a key extractor with a count
 * map used by filter and areEquivalent. Only collect and toString branch on kind, so callers must
 * only invoke the methods that match how the holder was built. A companion function walks a
 * layout-node tree and refreshes draw modifiers.
 */
package app.core

import android.graphics.Bitmap
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.view.WindowInsetsAnimation

import androidx.lifecycle.o0_2

import boundaries.BoundaryIterator

import buffers.IndexedBuffer

import callbacks.BinaryCallback
import callbacks.NoArgCallback
import callbacks.UnaryCallback

import collection.IntArrayList
import collection.LinkedObjectSet
import collection.ObjectIntMap
import collection.ObjectIntMaps
import collection.ObjectList
import collection.ObjectMap

import collectionutils.ArrayHelpers
import collectionutils.ListHelpers
import collectionutils.MapHelpers

import continuations.Continuation

import coroutines.SuspendState

import datetime.InstantParseException
import datetime.InstantParseResult
import datetime.InstantValue
import datetime.ParseText

import describe.CommandLabel

import editing.EditCommand
import editing.EditingBuffer
import editing.FieldValue

import emoji.EmojiCallback
import emoji.EmojiMatch
import emoji.EmojiSpan
import emoji.EmojiSpannable
import emoji.RangeUtils

import flow.CollectTarget
import flow.ForwardingCollector
import flow.MappingCollector
import flow.ValueCollector
import flow.ValueFlow

import flowimpl.ChannelBackedFlow

import fonts.FailureTask
import fonts.FontExecutor
import fonts.FontResult

import hardware.BitmapConfigs
import hardware.FixedHardwareService
import hardware.HardwareBitmapService
import hardware.HardwareFlags
import hardware.LimitedHardwareService

import helpers.KindedHelper

import image.ExtraLookup
import image.Extras
import image.Image
import image.ImageLoader

import imageutil.ImageUtils

import insets.InsetsValue

import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.util.LinkedHashMap
import java.util.regex.Matcher

import jvmref.ValueRef

import keys.KeyExtractor

import lang.UnitValue

import layout.LayoutPolicy
import layout.ScopeFilter
import layout.ScopeSet

import mapping.ValueMapper

import modifier.ModifierNode

import node.DelegatingNode
import node.DrawNode
import node.LayoutNode
import node.LayoutState
import node.Nodes

import painter.AsyncPainter
import painter.LoadingState

import ranges.IndexRange

import request.DecodeOptions
import request.ImageKeys
import request.ImageRequest
import request.TransformKeys

import saving.SaveScope
import saving.StateSaver

import segments.SegmentFinder

import sizing.ImageSize

import state.SlotReader
import state.StateFactory
import state.StateKey
import state.StateValue

import tasks.DeliveryTask

import text.AnnotatedText
import text.TextRange
import text.TextRanges

import tooling.LocationSource

import traces.TraceEntries

/**
 * The kind and both slots are mutable: applyBatch replaces first with each new field value, and
 * processEmoji fills first lazily on its first match.
 */
class TaggedHolder(
    var kind: Int,
    var first: Any?,
    var second: Any?
) : StateSaver,
    InstantParseResult,
    ValueFlow,
    ImageTarget,
    SegmentFinder,
    LocationSource,
    EmojiCallback,
    ScopeFilter {

    /**
     * The flag is ignored, and both slots start null.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null, null)
    /**
     * Kind 5 keeps the layout node and a state object created from the policy, which currentPolicy
     * reads back.
     */
    constructor(layoutNode: LayoutNode, policy: LayoutPolicy) : this(5, null, null) {
        this.first = layoutNode
        this.second = StateFactory.create(policy)
    }
    constructor(loader: ImageLoader) : this(25, null, null) {
        this.first = loader
        val sdk = Build.VERSION.SDK_INT
        // The service depends on the global flag and the SDK level. When the flag is set, hardware
        // is fixed off. On API 26–27 (O to O_MR1) the limited service is used. Otherwise hardware
        // is fixed on.
        this.second = if (HardwareFlags.disabled) FixedHardwareService(false) else if (sdk in Build.VERSION_CODES.O..Build.VERSION_CODES.O_MR1) LimitedHardwareService() else FixedHardwareService(true)
    }
    /**
     * Container kinds preallocate their storage, with vectors sized 16. Kind 9 pairs a vector of
     * references with a reference queue. Any kind not listed leaves both slots null.
     */
    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            7 -> this.first = ItemVector(arrayOfNulls<LayoutNode>(16))
            9 -> {
                this.first = ItemVector(arrayOfNulls<Reference<*>>(16))
                this.second = ReferenceQueue<Any>()
            }
            13 -> this.first = StateFactory.create(false)
            15 -> {
                this.first = LinkedHashMap<Any?, Any?>()
                this.second = LinkedHashMap<Any?, Any?>()
            }
            19 -> {
                this.first = IndexedBuffer(0)
                this.second = IndexedBuffer(0)
            }
            20 -> {
                this.first = ObjectMap()
                this.second = ObjectMap()
            }
            21 -> {
                this.first = KindedHelper(15)
                this.second = IntArrayList(16)
            }
            else -> {
                this.first = null
                this.second = null
            }
        }
    }
    constructor(extractor: KeyExtractor) : this(26, null, null) {
        this.first = extractor
        ObjectIntMaps.EMPTY
        this.second = ObjectIntMap()
    }
    /**
     * Delegates to the kind-13 branch, so first is a state created from false and second is a
     * state holding the given value.
     */
    constructor(value: Any?) : this(13) {
        this.second = StateFactory.create(value)
        StateFactory.create(value)
    }
    /**
     * Kind 16 stores the converted lower and upper bounds, which toString prints.
     */
    constructor(bounds: WindowInsetsAnimation.Bounds) : this(16, null, null) {
        this.first = InsetsValue.of(bounds.lowerBound)
        this.second = InsetsValue.of(bounds.upperBound)
    }
    /**
     * Kind 0 links a callback to its registry, and unregister later undoes that link using these
     * two slots.
     */
    constructor(registry: CallbackRegistry, callback: RegisteredCallback) : this(0, null, null) {
        this.second = registry
        this.first = callback
    }
    /**
     * Kind 8 holds an error message and the input text, and toInstant turns both into an
     * exception.
     */
    constructor(error: String, input: String?) : this(8, null, null) {
        this.first = error
        this.second = input
    }

    /**
     * Requires second to be the AsyncPainter and first to be the ImageRequest. A null placeholder
     * still publishes a loading state, just with no painter.
     */
    override fun onStart(placeholder: Image?) {
        val painter = this.second as AsyncPainter
        val converted = if (placeholder != null) ImageUtils.toPainter(placeholder, (this.first as ImageRequest).context, painter.filterQuality) else null
        AsyncPainter.updateState(painter, LoadingState(converted))
    }

    override fun getResult(): Any? {
        return this.first as EmojiSpannable?
    }

    /**
     * For kind 10, the collector is wrapped in a ForwardingCollector with a fresh reference cell
     * and handed to the channel-backed flow. Every other kind maps each value through the
     * ValueMapper held in second.
     */
    override fun collect(collector: ValueCollector, continuation: Continuation): Any? {
        return when (kind) {
            10 -> {
                val ref = ValueRef()
                val result = (this.first as ChannelBackedFlow).collect(
                    ForwardingCollector(ref, collector, this.second as CollectTarget, 0),
                    continuation
                )
                // The suspension marker is passed back unchanged so the caller suspends. Any
                // completed result is replaced by Unit.
                if (result !== SuspendState.COROUTINE_SUSPENDED) UnitValue.INSTANCE else result
            }
            else -> {
                val result = (this.first as ValueFlow).collect(
                    MappingCollector(5, collector, this.second as ValueMapper),
                    continuation
                )
                if (result !== SuspendState.COROUTINE_SUSPENDED) UnitValue.INSTANCE else result
            }
        }
    }

    /**
     * A negative parent means the reader has no enclosing group, so the delegate's list is
     * returned as is. Otherwise, trace entries for that parent group are placed ahead of it.
     */
    override fun locations(group: Int?): List<*> {
        val list = (this.first as LocationSource).locations(null)
        val reader = this.second as SlotReader
        val parent = reader.parent
        if (parent < 0) {
            return list
        }
        return ListHelpers.plus(
            TraceEntries.create(reader, group, parent, reader.locationOf(reader.groups, parent)),
            list
        )
    }

    /**
     * Keeps stepping back until a boundary sits on a non-whitespace character. In "ab cd", a
     * boundary at 2 points at the space and is skipped, while 3 (at 'c') would be returned. The
     * iterator's -1 means no boundary remains.
     */
    override fun previousStartBoundary(offset: Int): Int {
        var index = offset
        do {
            index = (this.second as BoundaryIterator).preceding(index)
            if (index == -1) {
                return -1
            }
        } while (Character.isWhitespace((this.first as CharSequence)[index]))
        return index
    }

    /**
     * Accepts a boundary only when the character just before it is not whitespace, so it lands at
     * the end of a word. In "ab cd", 3 follows a space and is skipped, while 5 follows 'd' and is
     * returned.
     */
    override fun nextEndBoundary(offset: Int): Int {
        var index = offset
        do {
            index = (this.second as BoundaryIterator).following(index)
            if (index == -1) {
                return -1
            }
        } while (Character.isWhitespace((this.first as CharSequence)[index - 1]))
        return index
    }

    /**
     * Restoring uses the unary callback in second, while save uses the binary callback in first,
     * so both roles share one holder.
     */
    override fun restore(value: Any?): Any? {
        return (this.second as UnaryCallback).invoke(value)
    }

    /**
     * Returning true in every path lets emoji processing go on to the next match.
     */
    override fun processEmoji(text: CharSequence, start: Int, end: Int, match: EmojiMatch): Boolean {
        // Matches with bit 4 of their flags set are left without a span.
        if ((match.flags and 4) > 0) {
            return true
        }
        // The spannable is created only on the first replaced match, so getResult stays null when
        // nothing was replaced. Plain text is copied into a SpannableString because spans need a
        // Spannable.
        if ((this.first as EmojiSpannable?) == null) {
            this.first = EmojiSpannable(
                if (text is Spannable) text else SpannableString(text)
            )
        }
        this.second as KindedHelper
        val span = EmojiSpan(match)
        (this.first as EmojiSpannable).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    // Drops a scope once its key has already been counted seven times.
    override fun filter(scopes: ScopeSet) {
        // Clearing first means counts cover only the current call, never earlier calls.
        val counts = this.second as ObjectIntMap
        counts.clear()
        val set = scopes.storage as LinkedObjectSet
        val elements = set.elements
        val links = set.links
        var index = set.head
        // The set is a linked list stored in arrays: head is the first index and Int.MAX_VALUE
        // ends the chain.
        while (index != Int.MAX_VALUE) {
            // The next index comes from bits 31 and up of the link word. It is read before the
            // element is processed, so removing that element does not cut the walk short.
            val next = ((links[index] shr 31) and 0x7fffffffL).toInt()
            val element = elements[index]
            val key = (this.first as KeyExtractor).keyOf(element)
            val slot = counts.findIndex(key)
            var count = if (slot >= 0) counts.values[slot] else 0
            // The stored count stops at 7. With eight scopes sharing a key, the first seven raise
            // the count from 1 to 7, and the eighth and any later ones are removed.
            if (count == 7) {
                scopes.remove(element)
            } else {
                count++
                counts.set(count, key)
            }
            index = next
        }
    }

    override fun save(scope: SaveScope, value: Any?): Any? {
        return (this.first as BinaryCallback).invoke(scope, value)
    }

    /**
     * Two values are equivalent exactly when the extractor gives them equal keys, which includes
     * both keys being null.
     */
    override fun areEquivalent(a: Any?, b: Any?): Boolean {
        val extractor = this.first as KeyExtractor
        return extractor.keyOf(a) == extractor.keyOf(b)
    }

    /**
     * A boundary at the text length has no character to start there, so it is treated as not found
     * rather than indexed.
     */
    override fun nextStartBoundary(offset: Int): Int {
        val text = this.first as CharSequence
        var index = offset
        do {
            index = (this.second as BoundaryIterator).following(index)
            if (index == -1 || index == text.length) {
                return -1
            }
        } while (Character.isWhitespace(text[index]))
        return index
    }

    /**
     * A boundary at 0 has no preceding character, so it is treated as not found before the index -
     * 1 read.
     */
    override fun previousEndBoundary(offset: Int): Int {
        var index = offset
        do {
            index = (this.second as BoundaryIterator).preceding(index)
            if (index == -1 || index == 0) {
                return -1
            }
        } while (Character.isWhitespace((this.first as CharSequence)[index - 1]))
        return index
    }

    /**
     * Applies the commands in order to the EditingBuffer in second. Commands applied before a
     * failure stay in the buffer. Any exception is rethrown with a message describing the buffer's
     * length, composition and selection, followed by the command list labelled with the failing
     * one.
     */
    fun applyBatch(commands: List<*>): FieldValue {
        var newSelection: TextRange? = null
        var failing: EditCommand? = null
        try {
            val size = commands.size
            // failing always ends up as the last command that was started, so the label can point
            // at it.
            failing = null
            for (i in 0 until size) {
                failing = commands[i] as EditCommand
                failing.applyTo(this.second as EditingBuffer)
            }
        } catch (e: Exception) {
            val builder = StringBuilder()
            val length = (this.second as EditingBuffer).gapBuffer.length()
            val composition = (this.second as EditingBuffer).composition().toString()
            val buffer = this.second as EditingBuffer
            builder.append(
                "Error while applying EditCommand batch to buffer (length=" + length + ", composition=" + composition +
                    ", selection=" + TextRange.describe(TextRanges.pack(buffer.selectionStart, buffer.selectionEnd)) + "):"
            )
            builder.append('\n')
            ListHelpers.joinTo(commands, builder, CommandLabel(failing, this), 60)
            val message = builder.toString()
            throw RuntimeException(message, e)
        }
        val buffer = this.second as EditingBuffer
        val text = AnnotatedText(buffer.gapBuffer.toString())
        val packed = TextRanges.pack(buffer.selectionStart, buffer.selectionEnd)
        val range = TextRange(packed)
        // Keeps the selection's direction. If the previous value's selection was reversed, the new
        // range is packed as (max, min). For example, a buffer selection of 2..5 becomes 5..2.
        if (!TextRange.isReversed((this.first as FieldValue).selection)) {
            newSelection = range
        }
        val selection = if (newSelection != null) newSelection.packedValue else TextRanges.pack(TextRange.max(packed), TextRange.min(packed))
        val composition = (this.second as EditingBuffer).composition()
        val result = FieldValue(text, selection, composition)
        // The new value becomes the baseline whose selection direction the next batch checks.
        this.first = result
        return result
    }

    /**
     * Detaches this handle. It removes the callback from the registry, clears the active slot only
     * if this callback holds it, drops this handle from the callback, and then runs the pending
     * change callback once before clearing it.
     */
    fun unregister() {
        val registry = this.second as CallbackRegistry
        val entries = registry.entries
        val callback = this.first as RegisteredCallback
        entries.remove(callback)
        if (registry.active == callback) {
            registry.active = null
        }
        callback.handles.remove(this)
        val onChanged = callback.onChanged
        if (onChanged != null) {
            (onChanged as NoArgCallback).run()
        }
        callback.onChanged = null
    }

    fun currentPolicy(): LayoutPolicy {
        return (this.second as StateValue).getValue() as LayoutPolicy
    }

    /**
     * Uses the matcher's most recent match; Matcher throws IllegalStateException when no match has
     * been made.
     */
    fun range(): IndexRange {
        val matcher = this.first as Matcher
        return RangeUtils.between(matcher.start(), matcher.end())
    }

    /**
     * Status 0 means success, and the typeface is delivered. Any other status is passed to a
     * failure task. Both tasks run on the executor in second rather than on the calling thread.
     */
    fun deliver(result: FontResult) {
        val executor = this.second as FontExecutor
        val callback = this.first as o0_2
        val status = result.status
        if (status == 0) {
            val typeface = result.typeface
            executor.execute(DeliveryTask(1, callback, typeface))
            return
        }
        executor.execute(FailureTask(callback, status))
    }

    /**
     * Never returns. It always throws, quoting the error message from first and the input from
     * second, cut with a limit of 64.
     */
    override fun toInstant(): InstantValue {
        throw InstantParseException(
            (this.first as String) + " when parsing an Instant from \"" + ParseText.truncated(64, this.second as String?) + "\""
        )
    }

    override fun toString(): String {
        return if (kind == 16) {
            "Bounds{lower=" + (this.first as InsetsValue) + " upper=" + (this.second as InsetsValue) + "}"
        } else {
            super.toString()
        }
    }

    /**
     * Builds decode options from the request. The bitmap config falls back to ARGB_8888 when
     * transformations exist and the config is not in the valid set, or when hardware is requested
     * but not allowed. Only extras that differ from the request's current values are written back.
     */
    fun buildOptions(request: ImageRequest, size: ImageSize): DecodeOptions {
        val context = request.context
        val scale = request.scale
        val precision = request.precision
        val fileSystem = request.fileSystem
        val memoryCachePolicy = request.memoryCachePolicy
        val diskCachePolicy = request.diskCachePolicy
        val networkCachePolicy = request.networkCachePolicy
        val configKey = ImageKeys.BITMAP_CONFIG
        var config = ExtraLookup.fromRequest(request, configKey) as Bitmap.Config?
        val rgbKey = ImageKeys.ALLOW_RGB_565
        val allowRgb565 = ExtraLookup.fromRequest(request, rgbKey) as Boolean
        val transformationsKey = TransformKeys.TRANSFORMATIONS
        val configValid = (ExtraLookup.fromRequest(request, transformationsKey) as List<*>).isEmpty() ||
            ArrayHelpers.contains(BitmapConfigs.VALID_CONFIGS, ExtraLookup.fromRequest(request, configKey) as Bitmap.Config?)
        val requested = ExtraLookup.fromRequest(request, configKey) as Bitmap.Config?
        val hardware = Bitmap.Config.HARDWARE
        // Invalid only when HARDWARE is requested and either the request disallows hardware or the
        // service rejects it for this size. For example, HARDWARE with ALLOW_HARDWARE false falls
        // back to ARGB_8888, while any non-hardware config always passes.
        val hardwareValid = !(requested == hardware &&
            ((ExtraLookup.fromRequest(request, configKey) as Bitmap.Config?) == hardware &&
                !(ExtraLookup.fromRequest(request, ImageKeys.ALLOW_HARDWARE) as Boolean) ||
                !(this.second as HardwareBitmapService).allowHardwareMainThread(size)))
        if (!configValid || !hardwareValid) {
            config = Bitmap.Config.ARGB_8888
        }

        // RGB_565 is used only when the request allows it, there are no transformations, and the
        // config is not ALPHA_8.
        val rgb565 = allowRgb565 && (ExtraLookup.fromRequest(request, transformationsKey) as List<*>).isEmpty() && config != Bitmap.Config.ALPHA_8
        // Starts from the defaults' extras combined with the request's own extras. The disk cache
        // key is left null in the result.
        val values = MapHelpers.toMutableMap(MapHelpers.plus(request.defaults.extras.values, request.extras.values))
        // A null config removes the key instead of storing null.
        if (config != (ExtraLookup.fromRequest(request, configKey) as Bitmap.Config?)) {
            if (config != null) {
                values.put(configKey, config)
            } else {
                values.remove(configKey)
            }
        }
        if (rgb565 != (ExtraLookup.fromRequest(request, rgbKey) as Boolean)) {
            values.put(rgbKey, rgb565)
        }
        val extras = Extras(ImageUtils.toImmutableMap(values))
        return DecodeOptions(
            context,
            size,
            scale,
            precision,
            null,
            fileSystem,
            memoryCachePolicy,
            diskCachePolicy,
            networkCachePolicy,
            extras
        )
    }

    /**
     * Re-checks the hardware config for the worker thread. If the service refuses, it swaps in
     * ARGB_8888 and builds a copy. Otherwise it returns the same options instance.
     */
    fun adjustOptions(options: DecodeOptions): DecodeOptions {
        var extras = options.extras
        val configKey = ImageKeys.BITMAP_CONFIG
        val changed: Boolean
        if ((ExtraLookup.fromOptions(options, configKey) as Bitmap.Config?) == Bitmap.Config.HARDWARE &&
            !(this.second as HardwareBitmapService).allowHardwareWorkerThread()
        ) {
            val values = MapHelpers.toMutableMap(extras.values)
            val config = Bitmap.Config.ARGB_8888
            if (config != null) {
                values.put(configKey, config)
            } else {
                values.remove(configKey)
            }
            extras = Extras(ImageUtils.toImmutableMap(values))
            changed = true
        } else {
            changed = false
        }
        return if (changed) {
            DecodeOptions(
                options.context,
                options.size,
                options.scale,
                options.precision,
                options.diskCacheKey,
                options.fileSystem,
                options.memoryCachePolicy,
                options.diskCachePolicy,
                options.networkCachePolicy,
                extras
            )
        } else {
            options
        }
    }

    /**
     * Removes the whole entry for the key. It throws ClassCastException when the stored value is
     * not an ObjectList or when that list holds any element.
     */
    fun removeFirst(key: StateKey) {
        val removed = (this.second as ObjectMap).remove(key)
        if (removed != null) {
            if (removed !is ObjectList) {
                throw ClassCastException()
            }
            val content = removed.content
            if (removed.size > 0) {
                content[0] as Any
                throw ClassCastException()
            }
        }
    }

    companion object {
        @JvmStatic
        fun propagatePendingDraws(node: LayoutNode) {
            if (node.attachCount > 0) {
                if (node.delegate.state == LayoutState.Idle && !node.measurePending() && !node.layoutPending() &&
                    !node.deactivated && node.isPlaced()
                ) {
                    val head = node.nodeChain.head
                    // 0x100 selects the draw nodes of the modifier chain.
                    if ((head.aggregateMask and 0x100) != 0) {
                        // Walks the chain from the head while the aggregate mask still shows draw
                        // nodes further along.
                        var current: ModifierNode? = head
                        while (current != null) {
                            if ((current.kindMask and 0x100) != 0) {
                                var pending: ModifierNode? = current
                                var stack: ItemVector? = null
                                // Explores delegates depth-first. A single matching delegate is
                                // followed directly, while two or more go onto a lazily created
                                // stack, which Nodes.pop drains until it returns null.
                                while (pending != null) {
                                    if (pending is DrawNode) {
                                        // 256 is the same draw bit as 0x100, so the coordinator
                                        // found is the draw one.
                                        pending.refresh(Nodes.coordinatorOf(pending, 256))
                                    } else if ((pending.kindMask and 0x100) != 0 && pending is DelegatingNode) {
                                        var delegate = pending.firstDelegate
                                        var matches = 0
                                        while (delegate != null) {
                                            if ((delegate.kindMask and 0x100) != 0) {
                                                matches++
                                                if (matches == 1) {
                                                    pending = delegate
                                                } else {
                                                    if (stack == null) {
                                                        stack = ItemVector(arrayOfNulls<ModifierNode>(16))
                                                    }
                                                    if (pending != null) {
                                                        stack.add(pending)
                                                        pending = null
                                                    }
                                                    stack.add(delegate)
                                                }
                                            }
                                            delegate = delegate.next
                                        }
                                        if (matches == 1) {
                                            // With exactly one match, pending already holds that
                                            // delegate, so the loop handles it without popping the
                                            // stack.
                                            continue
                                        }
                                    }
                                    pending = Nodes.pop(stack)
                                }
                            }
                            // Stops once no later node in the chain carries the draw bit.
                            if ((current.aggregateMask and 0x100) == 0) break
                            current = current.next
                        }
                    }
                }
                node.drawPending = false
                val children = node.children()
                val items = children.items
                val size = children.size
                for (i in 0 until size) {
                    propagatePendingDraws(items[i] as LayoutNode)
                }
            }
        }
    }
}
