/*
 * A server-run decipher puzzle over a three-slot container: input blueprint, primer and output. A
 * button click reads the input blueprint's data, resolves this player's progress and current
 * round, lets PoneglyphPuzzle.pick decide the outcome, writes any new progress back onto the input
 * stack and queues a one-shot event. broadcastChanges then sends a DeskStatePayload from
 * buildState whenever a click marked the menu dirty or the input or output slot changed, and
 * clears the event. Rounds are cached in the menu and rebuilt only when the hash of their inputs
 * changes. The client copy has no desk and gets its slots from vanilla sync.
 */
package com.dravozo.core.poneglyph;

import com.dravozo.core.network.DFNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The desk GUI. Works on the items of a {@link DecipherDeskBlockEntity} and keeps its
 * slots in this order:
 *
 * <pre>INPUT (227,15) • PRIMER (269,15) • OUTPUT (248,43)</pre>
 *
 * The page itself is fully server-held: the server generates the rounds, scrambles the
 * shown option labels and decides every outcome, then sends the finished page in a
 * {@link PoneglyphNetwork.DeskStatePayload}.
 */
public class DecipherDeskMenu extends AbstractContainerMenu {

	/**
	 * Status codes sent in the payload: status() picks OUTPUT_FULL, TOO_HARD or ACTIVE, and
	 * buildState adds EMPTY when no blueprint is present and UNREADABLE when its poneglyph id has
	 * no definition.
	 */
	public static final int STATUS_EMPTY = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_OUTPUT_FULL = 2;
	public static final int STATUS_TOO_HARD = 3;
	public static final int STATUS_UNREADABLE = 4;

	// Event ids carried by DeskStatePayload for the screen's one-shot animations.
	public static final int EV_NONE = 0;
	public static final int EV_CORRECT = 1;
	public static final int EV_WRONG = 2;
	public static final int EV_FORGIVEN = 3;
	public static final int EV_RESET = 4;
	public static final int EV_SUCCESS = 5;
	public static final int EV_SMUDGED = 6;
	public static final int EV_HINT = 7;
	public static final int EV_REVEAL = 8;
	public static final int EV_LOCKED = 9;

	/**
	 * Option buttons send their option index, and round() caps the option count at 12, so 100 and
	 * 101 can never collide with an option.
	 */
	public static final int BUTTON_HINT = 100;
	public static final int BUTTON_REVEAL = 101;

	public static final int INPUT_X = 227, INPUT_Y = 15;
	public static final int PRIMER_X = 269, PRIMER_Y = 15;
	public static final int OUTPUT_X = 248, OUTPUT_Y = 43;
	/**
	 * Player inventory origin: the three main rows start at INV_Y, and the hotbar sits 58 pixels
	 * below it.
	 */
	public static final int INV_X = 9, INV_Y = 141;

	private final Container container;
	@Nullable
	private final DecipherDeskBlockEntity desk;
	private final Player player;

	/**
	 * Snapshot of what the last payload was built from, so broadcastChanges can notice slot
	 * changes that did not come through a click.
	 */
	private ItemStack seenInput = ItemStack.EMPTY;
	private boolean seenOutput;
	/**
	 * Starts true so the first broadcastChanges sends the initial page.
	 */
	private boolean dirty = true;

	/** Pending one-shot event, consumed by the next synced payload. */
	private int event = EV_NONE;
	/**
	 * Option index the event refers to, or -1 for none; for EV_REVEAL it carries the correct
	 * option instead.
	 */
	private int eventIndex = -1;

	/** Lazily generated session rounds, keyed by what they were built from. */
	private List<PoneglyphPuzzle.Round> rounds = List.of();
	/**
	 * Hash of the inputs the cached rounds were generated from; see round().
	 */
	private int roundsKey;

	// Client-side constructor: the container is filled by synced slot contents
	public DecipherDeskMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
		// The client copy uses a blank three-slot container with no desk, so the sound, validity
		// and reader calls that need a desk do nothing.
		this(containerId, inventory, new SimpleContainer(3), null);
		buf.readBlockPos();
	}

	// Server-side constructor, straight from the opened block entity
	public DecipherDeskMenu(int containerId, Inventory inventory, DecipherDeskBlockEntity desk) {
		this(containerId, inventory, desk.items(), desk);
		// Records this player as the desk's reader; removed() clears it again on the server.
		desk.setReader(inventory.player.getUUID());
	}

	private DecipherDeskMenu(int containerId, Inventory inventory, Container container, @Nullable DecipherDeskBlockEntity desk) {
		super(Poneglyphs.DECIPHER_DESK_MENU.get(), containerId);
		this.container = container;
		this.desk = desk;
		this.player = inventory.player;

		// Slot 0 holds the encrypted blueprint; activeBlueprint, write and finish all rely on this
		// index.
		addSlot(new Slot(container, 0, INPUT_X, INPUT_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return stack.is(Poneglyphs.ENCRYPTED_BLUEPRINT.get());
			}
		});
		addSlot(new Slot(container, 1, PRIMER_X, PRIMER_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return stack.is(Poneglyphs.PRIMER.get());
			}
		});
		// The output slot takes nothing from players; only finish fills it.
		addSlot(new Slot(container, 2, OUTPUT_X, OUTPUT_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return false;
			}
		});

		// Menu slots 3–29 map to inventory indices 9–35 and slots 30–38 to hotbar indices 0–8;
		// quickMoveStack's bounds 3, 30 and slots.size() depend on this order.
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			addSlot(new Slot(inventory, col, INV_X + col * 18, INV_Y + 58));
		}
	}

	@Nullable
	public DecipherDeskBlockEntity desk() {
		return desk;
	}

	public boolean hasPrimer() {
		return container.getItem(1).is(Poneglyphs.PRIMER.get());
	}

	// region Container plumbing
	@Override
	public boolean stillValid(Player player) {
		// The client copy is always valid; on the server the desk decides by the player's distance
		// to the block entity.
		return desk == null || Container.stillValidBlockEntity(desk, player);
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		if (desk != null && !player.level().isClientSide) {
			desk.setReader(null);
		}
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		// Machine slots go out with reverse filling, which tries the last slots, the hotbar,
		// first.
		if (index < 3) {
			// Machine slots out to the inventory, hotbar first
			if (!moveItemStackTo(stack, 3, slots.size(), true)) {
				return ItemStack.EMPTY;
			}
		} else {
			// Inventory in to the matching machine slot, else main ↔ hotbar
			if (stack.is(Poneglyphs.ENCRYPTED_BLUEPRINT.get())) {
				if (!moveItemStackTo(stack, 0, 1, false)) {
					return ItemStack.EMPTY;
				}
			} else if (stack.is(Poneglyphs.PRIMER.get())) {
				if (!moveItemStackTo(stack, 1, 2, false)) {
					return ItemStack.EMPTY;
				}
			} else if (index < 30) {
				if (!moveItemStackTo(stack, 30, slots.size(), false)) {
					return ItemStack.EMPTY;
				}
			} else if (!moveItemStackTo(stack, 3, 30, false)) {
				return ItemStack.EMPTY;
			}
		}
		// An emptied source slot is cleared through setByPlayer; a partly moved one only needs
		// setChanged.
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		return copy;
	}
	// endregion

	// region Buttons
	@Override
	public boolean clickMenuButton(Player clicker, int button) {
		// Clicks from anyone but the server player this menu was opened for are accepted with no
		// effect.
		if (!(clicker instanceof ServerPlayer sp) || clicker != player) {
			return true;
		}
		BlueprintData.Encrypted enc = activeBlueprint();
		PoneglyphData.Poneglyph def = enc == null ? null : PoneglyphData.poneglyph(enc.poneglyph());
		// Buttons do nothing unless a readable blueprint is in the input, the output is empty and
		// the player's literacy is high enough.
		if (enc == null || def == null || status(enc, def) != STATUS_ACTIVE) {
			return false;
		}
		BlueprintData.Progress p = progress(enc);
		PoneglyphPuzzle.Round round = round(enc, p, def);
		int level = Literacy.level(sp);
		long now = sp.level().getGameTime();

		// Marked dirty before any branch, so even a refused perk click resends the page.
		dirty = true;

		if (button == BUTTON_HINT) {
			// A hint can be bought once per page (flag bit 1), and its round is stamped into bits
			// 8–15 so buildState shows it only on the round it was bought for.
			if (Literacy.hint(level) && !p.has(1)) {
				write(enc.with(withRoundMark(p.with(1), BITS_HINT, p.round())));
				event(EV_HINT, -1);
			}
			return true;
		}
		if (button == BUTTON_REVEAL) {
			if (Literacy.reveal(level) && !p.has(2)) {
				write(enc.with(withRoundMark(p.with(2), BITS_REVEAL, p.round())));
				// The reveal event carries the correct option index so the screen can highlight
				// it.
				event(EV_REVEAL, round.correct());
			}
			return true;
		}
		// Hint and reveal are handled above because their ids fall outside this option range.
		if (button < 0 || button >= round.options().size()) {
			return false;
		}

		// The lockout is the configured length scaled by literacy; for example 40 ticks with a
		// factor of 0.5 gives 20 ticks.
		int lockout = (int) Math.round(PoneglyphConfig.LOCKOUT_TICKS.get() * Literacy.lockoutFactor(level));
		// All outcome logic lives in pick: whether the chosen index was correct, the round count,
		// the current game time, the lockout length, the mistake cap, forgiveness and hard mode go
		// in, and an outcome with the new progress comes out.
		PoneglyphPuzzle.Step step = PoneglyphPuzzle.pick(p, button == round.correct(), rounds.size(), now, lockout,
				PoneglyphConfig.MAX_MISTAKES.get(), Literacy.forgive(level), PoneglyphConfig.HARD_MODE.get());

		switch (step.outcome()) {
			// A locked click writes no progress; it only tells the screen which button was
			// refused.
			case LOCKED -> event(EV_LOCKED, button);
			case CORRECT -> {
				write(enc.with(step.progress()));
				Literacy.addXp(sp, PoneglyphConfig.XP_ROUND.get());
				sound(Poneglyphs.SOUND_CORRECT.get(), 1f);
				sound(Poneglyphs.SOUND_PAGE.get(), 1f);
				event(EV_CORRECT, button);
			}
			// No progress is written here because finish clears the input slot.
			case SOLVED -> {
				Literacy.addXp(sp, PoneglyphConfig.XP_ROUND.get());
				finish(sp, enc, def);
				event(EV_SUCCESS, button);
			}
			case WRONG -> {
				write(enc.with(step.progress()));
				sound(Poneglyphs.SOUND_WRONG.get(), 1f);
				event(EV_WRONG, button);
			}
			case FORGIVEN -> {
				write(enc.with(step.progress()));
				sound(Poneglyphs.SOUND_WRONG.get(), 1.4f);
				sp.displayClientMessage(Component.translatable("poneglyph.dravozo.message.forgiven").withStyle(ChatFormatting.AQUA), true);
				event(EV_FORGIVEN, button);
			}
			case RESET -> {
				write(enc.with(step.progress()));
				sound(Poneglyphs.SOUND_WRONG.get(), 0.7f);
				sound(Poneglyphs.SOUND_PAGE.get(), 0.8f);
				sp.displayClientMessage(Component.translatable("poneglyph.dravozo.message.reset").withStyle(ChatFormatting.RED), true);
				event(EV_RESET, button);
			}
			// The blueprint is removed from the input, so its progress is gone with it.
			case DESTROYED -> {
				container.setItem(0, ItemStack.EMPTY);
				sound(Poneglyphs.SOUND_SMUDGE.get(), 1f);
				sp.displayClientMessage(Component.translatable("poneglyph.dravozo.message.smudged").withStyle(ChatFormatting.DARK_RED), true);
				event(EV_SMUDGED, button);
			}
		}
		return true;
	}

	/** Completes the puzzle: the finished blueprint lands in the output slot. */
	private void finish(ServerPlayer sp, BlueprintData.Encrypted enc, PoneglyphData.Poneglyph def) {
		ItemStack out = new ItemStack(Poneglyphs.DECIPHERED_BLUEPRINT.get());
		// The finished blueprint carries the definition's knowledge id and the source poneglyph
		// id.
		out.set(Poneglyphs.DECIPHERED.get(), new BlueprintData.Deciphered(def.knowledge(), enc.poneglyph()));
		container.setItem(0, ItemStack.EMPTY);
		// Status was ACTIVE to get here, which needs an empty output, so nothing is overwritten;
		// afterwards status reads OUTPUT_FULL until the player takes the item.
		container.setItem(2, out);

		Literacy.addXp(sp, PoneglyphConfig.XP_DECIPHER.get());
		NeoForge.EVENT_BUS.post(new PoneglyphApiEvents.BlueprintDecipheredEvent(sp, enc.poneglyph(), def.knowledge()));
		Poneglyphs.DECIPHERED_TRIGGER.get().trigger(sp);
		sound(Poneglyphs.SOUND_SUCCESS.get(), 1f);
		sound(Poneglyphs.SOUND_SEAL.get(), 1f);

		if (desk != null && sp.level() instanceof ServerLevel level) {
			// 28 glyph particles spread around a point just above the centre of the desk block.
			level.sendParticles(Poneglyphs.GLYPH_PARTICLE.get(),
					desk.getBlockPos().getX() + 0.5, desk.getBlockPos().getY() + 1.1, desk.getBlockPos().getZ() + 0.5,
					28, 0.35, 0.25, 0.35, 0.06);
		}
		// On a successful roll, a non-empty lead map goes into the inventory, or is dropped at the
		// player when it does not fit.
		if (sp.getRandom().nextDouble() < PoneglyphConfig.LEAD_MAP_CHANCE.get()) {
			ItemStack map = LeadMaps.create(sp);
			if (!map.isEmpty()) {
				if (!sp.getInventory().add(map)) {
					sp.drop(map, false);
				}
				sp.displayClientMessage(Component.translatable("poneglyph.dravozo.message.lead_map").withStyle(ChatFormatting.GOLD), false);
			}
		}
	}
	// endregion

	// region State sync
	@Override
	public void broadcastChanges() {
		// Vanilla slot sync runs first, so the payload follows the slot contents it describes.
		super.broadcastChanges();
		if (!(player instanceof ServerPlayer sp)) {
			return;
		}
		ItemStack input = container.getItem(0);
		boolean output = !container.getItem(2).isEmpty();
		// Catches changes that bypass clickMenuButton, such as the player swapping or taking the
		// blueprint.
		if (!ItemStack.matches(input, seenInput) || output != seenOutput) {
			dirty = true;
		}
		if (dirty) {
			dirty = false;
			DFNetwork.sendTo(sp, buildState(sp));
			// Snapshotted after buildState, which may write fresh progress into slot 0, so that
			// write does not trigger another send next tick; the copy keeps later in-place edits
			// out of the snapshot.
			seenInput = container.getItem(0).copy();
			seenOutput = !container.getItem(2).isEmpty();
			// Each event goes out in exactly one payload.
			event = EV_NONE;
			eventIndex = -1;
		}
	}

	private PoneglyphNetwork.DeskStatePayload buildState(ServerPlayer sp) {
		int level = Literacy.level(sp);
		int xp = Literacy.get(sp).xp();
		int from = Literacy.xpFor(level);
		// At the top level both bounds are equal, so the progress bar has zero span.
		int to = level >= Literacy.MAX_LEVEL ? from : Literacy.xpFor(level + 1);
		// Bit 4 means hint unlocked and bit 8 means reveal unlocked; bits 1 and 2 are added below
		// when the perk is still unused on this page.
		int perks = (Literacy.hint(level) ? 4 : 0)
				| (Literacy.reveal(level) ? 8 : 0);

		BlueprintData.Encrypted enc = activeBlueprint();
		PoneglyphData.Poneglyph def = enc == null ? null : PoneglyphData.poneglyph(enc.poneglyph());
		// No blueprint gives EMPTY, an unknown poneglyph gives UNREADABLE, and otherwise status()
		// decides.
		int status = enc == null ? STATUS_EMPTY : def == null ? STATUS_UNREADABLE : status(enc, def);

		if (status != STATUS_ACTIVE) {
			// No page to show — the payload carries state only.
			return new PoneglyphNetwork.DeskStatePayload(containerId, status, 0, 0, "", List.of(), 0, 0, 0,
					"", -1, perks, level, xp, from, to, event, eventIndex);
		}

		BlueprintData.Progress p = progress(enc);
		PoneglyphPuzzle.Round round = round(enc, p, def);

		// Option labels and the hint go out scrambled with the session cipher.
		int[] perm = Cipher.active(sp.server);
		List<String> options = new ArrayList<>(round.options().size());
		round.options().forEach(option -> options.add(Cipher.encode(option, perm)));

		// Ticks left on the lockout, never negative; the payload caps it at 72,000.
		long lock = Math.max(0L, p.lockUntil() - sp.level().getGameTime());
		// The hint is the first character of the clue, encoded, shown only on the round it was
		// bought for; the clue itself is sent as it is.
		String hint = p.has(1) && roundMark(p, BITS_HINT) == p.round()
				? Cipher.encode(round.clue().substring(0, 1), perm) : "";
		int reveal = p.has(2) && roundMark(p, BITS_REVEAL) == p.round() ? round.correct() : -1;

		// Which perks are still usable this page is derived here, on the server.
		if (Literacy.hint(level) && !p.has(1)) {
			perks |= 1;
		}
		if (Literacy.reveal(level) && !p.has(2)) {
			perks |= 2;
		}

		return new PoneglyphNetwork.DeskStatePayload(containerId, STATUS_ACTIVE, p.round(), rounds.size(),
				round.clue(), options, p.mistakes(), PoneglyphConfig.MAX_MISTAKES.get(),
				(int) Math.min(lock, 72_000), hint, reveal, perks, level, xp, from, to, event, eventIndex);
	}

	private int status(BlueprintData.Encrypted enc, PoneglyphData.Poneglyph def) {
		// A full output wins over a literacy shortfall.
		if (!container.getItem(2).isEmpty()) {
			return STATUS_OUTPUT_FULL;
		}
		if (Literacy.level(player) < def.minLiteracy()) {
			return STATUS_TOO_HARD;
		}
		return STATUS_ACTIVE;
	}

	@Nullable
	private BlueprintData.Encrypted activeBlueprint() {
		ItemStack input = container.getItem(0);
		return input.is(Poneglyphs.ENCRYPTED_BLUEPRINT.get()) ? input.get(Poneglyphs.ENCRYPTED.get()) : null;
	}

	/**
	 * The progress belonging to <em>this</em> reader. A blueprint carries one progress
	 * record, so one that wears someone else's owner tag is replaced by a fresh page.
	 */
	private BlueprintData.Progress progress(BlueprintData.Encrypted enc) {
		// A record stamped for another player fails this match and is replaced.
		int owner = ownerHash(player);
		if (enc.progress().owner() == owner) {
			return enc.progress();
		}
		BlueprintData.Progress fresh = new BlueprintData.Progress(owner, 0, 0, 0, 0, 0, 0);
		// The fresh record is written at once, even when called from buildState, so the blueprint
		// keeps this reader's progress.
		write(enc.with(fresh));
		return fresh;
	}

	private PoneglyphPuzzle.Round round(BlueprintData.Encrypted enc, BlueprintData.Progress p, PoneglyphData.Poneglyph def) {
		// Option count is the configured value minus the literacy decoy reduction, clamped to
		// 3–12; for example 6 minus 4 gives 2, raised to 3.
		int options = Math.max(3, Math.min(12,
				PoneglyphConfig.OPTIONS.get() - Literacy.decoyReduction(Literacy.level(player))));
		// The key covers every input of generation, so a level-up that changes the option count or
		// a new draw rebuilds the rounds.
		int key = Objects.hash(enc.seed(), enc.poneglyph(), p.owner(), p.draw(), options, PoneglyphConfig.ROUNDS.get());
		if (key != roundsKey || rounds.isEmpty()) {
			List<String> others = new ArrayList<>();
			// Decoys come from the words of every other poneglyph definition.
			for (Map.Entry<ResourceLocation, PoneglyphData.Poneglyph> e : PoneglyphData.poneglyphs().entrySet()) {
				if (!e.getKey().equals(enc.poneglyph())) {
					others.addAll(e.getValue().words());
				}
			}
			rounds = PoneglyphPuzzle.generate(enc.seed(), playerKey(player), p.draw(), def.words(), others,
					PoneglyphConfig.ROUNDS.get(), options);
			roundsKey = key;
		}
		return PoneglyphPuzzle.current(rounds, p, enc.seed());
	}

	private void write(BlueprintData.Encrypted enc) {
		// The stack is copied, changed and set back, so the container sees a setItem rather than
		// an in-place edit.
		ItemStack stack = container.getItem(0).copy();
		stack.set(Poneglyphs.ENCRYPTED.get(), enc);
		container.setItem(0, stack);
	}

	private void event(int event, int index) {
		this.event = event;
		this.eventIndex = index;
		this.dirty = true;
	}

	private void sound(SoundEvent sound, float pitch) {
		if (desk != null) {
			// A null player sends the sound to everyone nearby, the clicker included, at volume
			// 0.8.
			player.level().playSound(null, desk.getBlockPos(), sound, SoundSource.BLOCKS, 0.8f, pitch);
		}
	}
	// endregion

	// region Identity
	/** Stable per-player key for draws: the two UUID halves XORed together. */
	public static long playerKey(Player player) {
		return player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
	}

	/** Per-player ownership tag stamped on a blueprint's progress. Non-zero. */
	public static int ownerHash(Player player) {
		long key = playerKey(player);
		// Folds the 64-bit key into 32 bits; 0 becomes 1, so a progress record with owner 0 never
		// matches any player and is always replaced.
		int h = (int) (key ^ (key >>> 32));
		return h == 0 ? 1 : h;
	}

	// Perk marks ride 8-bit fields of the flag word: (round + 1) per perk, so 0 means
	// "not used this round".
	private static final int BITS_HINT = 8;
	private static final int BITS_REVEAL = 16;

	private static BlueprintData.Progress withRoundMark(BlueprintData.Progress p, int shift, int round) {
		// Clears the 8-bit field at shift and stores round + 1; for example round 2 at shift 8
		// stores 0x300, which roundMark reads back as 2.
		int flags = p.flags() & ~(0xFF << shift) | ((round + 1) << shift);
		return new BlueprintData.Progress(p.owner(), p.draw(), p.round(), p.mistakes(), p.lockUntil(), flags, p.shuffle());
	}

	private static int roundMark(BlueprintData.Progress p, int shift) {
		// An unset field reads 0 and yields -1, which never equals a round number of 0 or more.
		return ((p.flags() >>> shift) & 0xFF) - 1;
	}
	// endregion
}
