/*
 * Sets up the client side of Seiryu when init is called with the mod event bus. It registers the
 * effect hooks, the hybrid and dragon form renderers, dragon movement, and a supplier for the
 * local player's entity id. It then adds game-bus listeners that keep DragonRenderer's set of
 * dragon shell entities in step with the client level, clear both renderers on logout, and tick
 * effects each client tick. Mod-bus listeners add particle providers, an empty renderer for the
 * body entity and a human skin layer on each player model. Dev capture scripts are registered
 * last, including one per stage, where a name's "human" or "dragon" prefix picks that stage and
 * any other name picks "hybrid".
 */
package com.dravozo.fruits.uo_uo_seiryu.client;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.AwakeningCapture;
import com.dravozo.client.form.FormMovements;
import com.dravozo.client.render.FormRenderers;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuEntities;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.AscensionCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.CataclysmCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.DragonSyncCheck;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.HellfireCaptureScript;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.JumpCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.RushCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.SeiryuAutotest;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.SeiryuGpoAutotest;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.ShoulderCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.SoundCheck;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.StageCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.StressCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.TailSlamCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.ThunderfallCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.TransformCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.dev.VeilCapture;
import com.dravozo.fruits.uo_uo_seiryu.client.particle.SeiryuParticleProviders;
import com.dravozo.fruits.uo_uo_seiryu.client.render.DragonRenderer;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridRenderer;
import com.dravozo.fruits.uo_uo_seiryu.client.render.SeiryuHumanLayer;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Client-only setup for Seiryu.
 */
public final class SeiryuClient {

    /**
     * One renderer instance per form, shared between the form registry and the listeners below, so
     * per-form state such as prune and clear acts on the same object that draws.
     */
    private static final HybridRenderer HYBRID = new HybridRenderer();
    private static final DragonRenderer DRAGON = new DragonRenderer();

    /**
     * Must run once during mod construction, because the mod-bus listeners only take effect if
     * added before those registration events fire.
     */
    public static void init(IEventBus modBus) {
        SeiryuClientFx.register();
        HybridFx.register(modBus);
        FormRenderers.register(UoUoSeiryu.id("hybrid"), HYBRID);
        FormRenderers.register(UoUoSeiryu.id("dragon"), DRAGON);
        FormMovements.register(UoUoSeiryu.fruit().form("dragon").id(), new DragonMovement());
        // Falls back to Integer.MIN_VALUE whenever no local player exists, for example before
        // joining a world, so callers always get an int.
        SeiryuDragonEntity.localPlayerId = () -> {
            LocalPlayer p = Minecraft.getInstance().player; return p != null ? p.getId() : Integer.MIN_VALUE;
        };

        // Custom dragon rendering, driven from the level render pass. Track the shell entities
        // as they enter/leave the local level, clear everything on logout.
        NeoForge.EVENT_BUS.addListener(DRAGON::onRenderLevel);
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // The isClientSide check matters in singleplayer, where these events also fire for the
            // integrated server's level; without it server-side shells would be tracked by the
            // renderer.
            if (e.getLevel().isClientSide && e.getEntity() instanceof SeiryuDragonEntity s)
                DragonRenderer.track(s);
        });
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent e) -> {
            if (e.getLevel().isClientSide && e.getEntity() instanceof SeiryuDragonEntity s)
                DragonRenderer.untrack(s);
        });
        // Clearing here empties both renderers, so shells and hybrid state from one world are
        // dropped on logout instead of carrying into the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            HYBRID.clear();
            DragonRenderer.clear();
        });
        // Dragon effects are not advanced while the game is paused; stale hybrid state is
        // pruned every 100 game ticks.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            ClientLevel cl = Minecraft.getInstance().level;
            if (cl != null) {
                // HybridFx advances even while paused; only the dragon effects check isPaused.
                HybridFx.tick(cl);
                if (!Minecraft.getInstance().isPaused()) SeiryuClientFx.tickDragons(cl);
            }
            // Runs on ticks whose game time is a multiple of 100, for example 200 or 300, and only
            // while a level is loaded.
            if (cl != null && cl.getGameTime() % 100 == 0) HYBRID.prune(cl);
        });

        // Particle providers must be added on the mod bus, where their registration event is
        // posted.
        modBus.addListener(SeiryuParticleProviders::register);

        // The dragon body entity draws nothing of its own.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(SeiryuEntities.DRAGON_BODY.get(), NoopRenderer::new));

        // The human-stage skin layer, added on top of both player models.
        modBus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) ->
                e.registerLayerDefinition(SeiryuHumanLayer.LAYER,
                        SeiryuHumanLayer::createLayer));
        modBus.addListener((EntityRenderersEvent.AddLayers e) -> {
            // Visits every player model variant the event offers, so the layer appears on both the
            // wide and the slim model; the boolean passed tells the layer which one it sits on.
            for (PlayerSkin.Model skin : e.getSkins()) {
                // The pattern match skips any variant whose renderer is not a PlayerRenderer,
                // including a missing one.
                if (e.getSkin(skin) instanceof PlayerRenderer pr) {
                    pr.addLayer(new SeiryuHumanLayer(
                            pr, e.getEntityModels().bakeLayer(
                                    SeiryuHumanLayer.LAYER),
                            skin == PlayerSkin.Model.SLIM));
                }
            }
        });

        // Dev capture scripts.
        AutoTest.addScript(UoUoSeiryu.ID,
                new SeiryuAutotest());
        // Script ids are built with DravoZo.id and each registration names a distinct id.
        AutoTest.addScript(DravoZo.id("seiryu_gpo"),
                new SeiryuGpoAutotest());
        AutoTest.addScript(DravoZo.id("vfx_hellfire_ray"),
                new HellfireCaptureScript());
        AutoTest.addScript(DravoZo.id("vfx_thunderclad_veil"),
                new VeilCapture());
        AutoTest.addScript(DravoZo.id("vfx_thunderclaw_rush"),
                new RushCapture());
        AutoTest.addScript(DravoZo.id("vfx_draconic_thunderfall"),
                new ThunderfallCapture());
        AutoTest.addScript(DravoZo.id("vfx_draconic_ascension"),
                new AscensionCapture());
        AutoTest.addScript(DravoZo.id("vfx_draconic_cataclysm"),
                new CataclysmCapture());
        AutoTest.addScript(DravoZo.id("vfx_draconic_tail_slam"),
                new TailSlamCapture());
        AutoTest.addScript(DravoZo.id("vfx_transformation"),
                new TransformCapture());
        // Registers two scripts from one setup: "vfx_awaken_seiryu" with look false and
        // "vfx_awaken_seiryu_look" with look true.
        for (boolean look : new boolean[]{false, true})
            AutoTest.addScript(DravoZo.id("vfx_awaken_seiryu" + (look ? "_look" : "")),
                    new AwakeningCapture(UoUoSeiryu.ID, look,
                            new AwakeningCapture.Take("vfx_aws_", "seiryu awakening",
                                    SeiryuFx.AWAKEN, 7, 140, 0, 64, new int[]{6, 10, 11, 13, 16, 22, 34})));
        // The same jump capture, once without and once with the look flag, under ids that differ
        // only by the "_look" suffix.
        AutoTest.addScript(DravoZo.id("vfx_hybrid_jump"), new JumpCapture(false));
        AutoTest.addScript(DravoZo.id("vfx_hybrid_jump_look"), new JumpCapture(true));
        AutoTest.addScript(DravoZo.id("vfx_shoulder"), new ShoulderCapture());
        AutoTest.addScript(DravoZo.id("vfx_dragon_sync"), new DragonSyncCheck());
        AutoTest.addScript(DravoZo.id("vfx_seiryu_sound"), new SoundCheck());
        AutoTest.addScript(DravoZo.id("vfx_stress"), new StressCapture());
        // One capture per stage and attack.
        for (String[] v : new String[][]{
                {"human", null}, {"human_hakke", "vfx_hb_"}, {"human_breath", "vfx_hbr_"},
                {"human_cloud", "vfx_hfc_"}, {"human_dash", "vfx_hdd_"},
                {"hybrid_rest", null}, {"hybrid_hakke", "vfx_yb_"}, {"hybrid_breath", "vfx_ybr_"},
                {"dragon", null}, {"dragon_dbr", "vfx_dbr_"},
                {"dragon_dbb", "vfx_dbb_"}, {"dragon_dtw", "vfx_dtw_"}, {"dragon_dst", "vfx_dst_"},
                {"dragon_dtl", "vfx_dtl_"}, {"dragon_dro", "vfx_dro_"}, {"dragon_dtf", "vfx_dtf_"}})
            AutoTest.addScript(DravoZo.id("vfx_" + v[0]),
                    new StageCapture(
                            v[0].startsWith("human") ? "human" : v[0].startsWith("dragon") ? "dragon" : "hybrid", v[1]));
    }

    /**
     * Only the static init is used, so no instances are made.
     */
    private SeiryuClient() {}
}
