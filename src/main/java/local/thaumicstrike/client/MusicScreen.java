/*
 * Lets the player pick an MP3 track from MusicLibrary, choose a 75-second clip of it and place
 * three timing marks (charge, launch, blast) inside that clip, then preview, save or send the
 * timing to the server. The timing is held in four double fields. Text boxes, mouse drags and the
 * track-cycling buttons write those fields, and syncFields copies them back into the boxes.
 * validate builds a MusicTiming from the box text and uses it to enable or disable the save,
 * preview and start buttons, so what is saved or sent is the box contents rather than the fields.
 * Edits stop a running preview first.
 */
package local.thaumicstrike.client;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.MusicStartPayload;
import local.thaumicstrike.music.MusicTiming;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MusicScreen extends Screen {
    private final Screen parent;
    /**
     * Null until the library has a selection; tick loads one once scanning has finished.
     */
    private MusicLibrary.Track track;
    /**
     * Seconds. clip is the clip start within the whole song, while charge, launch, blast and
     * cursor are offsets from the clip start in 0..75; the defaults 16/32/70 are the same ones the
     * auto-suggest button restores.
     */
    private double clip, charge = 16, launch = 32, blast = 70, cursor;
    /**
     * Layout values are set in init. drag is the element held by the mouse: 0 for the clip strip,
     * 1 to 3 for the charge/launch/blast handle rows, 4 for the playback cursor, and -1 for none.
     */
    private int left, span, top, drag = -1;
    /**
     * True while syncFields writes the boxes, so the responders ignore those programmatic changes
     * instead of stopping the preview and reparsing.
     */
    private boolean setting;
    private EditBox clipBox, chargeBox, launchBox, blastBox;
    private Button previewButton, saveButton, startButton;
    /**
     * The sound now playing, or null; tick clears it once it has stopped.
     */
    private ExternalMusicSound preview;
    private String message = "";

    public MusicScreen(Screen parent) {
        super(Component.literal("奇术打击 · 音乐与卡点"));
        this.parent = parent;
        // The constructor runs before init, so the boxes do not exist yet; load's syncFields
        // returns early here and init syncs them later.
        track = MusicLibrary.selected();
        if (track != null) load(track);
        // A scan's selection may only appear later, and tick picks it up.
        if (MusicLibrary.tracks().isEmpty()) MusicLibrary.scan();
    }

    private void load(MusicLibrary.Track chosen) {
        // Stopping first keeps the old track's sound from playing on under the new timings.
        stopPreview(); track = chosen;
        MusicTiming timing = chosen.timing();
        clip = timing.clipStart(); charge = timing.charge(); launch = timing.launch(); blast = timing.blast();
        cursor = 0;
        syncFields();
    }

    @Override
    protected void init() {
        // Four equal columns with 4 px gaps and a 12 px margin on each side; for example, width
        // 424 gives span 400 and quarter (400-12)/4 = 97.
        left = 12; span = width - 24; top = 64;
        int quarter = (span - 12) / 4;
        addRenderableWidget(Button.builder(Component.literal("上一首"), button -> cycle(-1)).bounds(left, 30, quarter, 20).build());
        addRenderableWidget(Button.builder(Component.literal("下一首"), button -> cycle(1)).bounds(left + quarter + 4, 30, quarter, 20).build());
        // Clearing track lets tick load whatever the new scan selects once MusicLibrary is no
        // longer busy.
        addRenderableWidget(Button.builder(Component.literal("重新扫描"), button -> { stopPreview(); track = null; MusicLibrary.scan(); })
            .bounds(left + 2 * (quarter + 4), 30, quarter, 20).build());
        addRenderableWidget(Button.builder(Component.literal("打开音乐目录"), button -> {
            // The directory is created first so the platform file browser has something to open;
            // any failure text is shown as the status message.
            try { Files.createDirectories(MusicLibrary.root()); Util.getPlatform().openFile(MusicLibrary.root().toFile()); }
            catch (Exception e) { message = e.getMessage(); }
        }).bounds(left + 3 * (quarter + 4), 30, quarter, 20).build());
        int fieldsY = height - 76;
        clipBox = field(left, fieldsY, quarter, "片段起点", 0);
        chargeBox = field(left + quarter + 4, fieldsY, quarter, "蓄力", 1);
        launchBox = field(left + 2 * (quarter + 4), fieldsY, quarter, "发射", 2);
        blastBox = field(left + 3 * (quarter + 4), fieldsY, quarter, "爆发", 3);
        // Must come after all four boxes exist, because syncFields writes each one.
        syncFields();
        previewButton = addRenderableWidget(Button.builder(Component.literal("试听 / 停止"), button -> preview())
            .bounds(left, height - 48, quarter, 20).build());
        addRenderableWidget(Button.builder(Component.literal("自动建议"), button -> {
            if (track != null) {
                // Takes the clip start from the track analysis and resets the marks and cursor to
                // their defaults.
                stopPreview(); clip = track.analysis().suggestedStart();
                charge = 16; launch = 32; blast = 70; cursor = 0; syncFields();
            }
        }).bounds(left + quarter + 4, height - 48, quarter, 20).build());
        saveButton = addRenderableWidget(Button.builder(Component.literal("保存"), button -> save())
            .bounds(left + 2 * (quarter + 4), height - 48, quarter, 20).build());
        startButton = addRenderableWidget(Button.builder(Component.literal("按标记发动"), button -> {
            // save revalidates and writes; only on success is the timing sent, rebuilt from the
            // same box text, so the payload matches what was saved.
            if (save()) {
                MusicTiming current = timing();
                PacketDistributor.sendToServer(new MusicStartPayload(current.hash(), current.clipStart(), current.charge(),
                    current.launch(), current.blast()));
                minecraft.setScreen(null);
            }
        }).bounds(left + 3 * (quarter + 4), height - 48, quarter, 20).build());
        addRenderableWidget(Button.builder(Component.literal("返回"), button -> onClose())
            .bounds(width - 72, height - 24, 60, 20).build());
        // validate decides whether the new buttons start out enabled.
        validate();
    }

    private EditBox field(int x, int y, int w, String name, int which) {
        // which picks the field the responder writes: 0 clip, 1 charge, 2 launch, 3 blast.
        EditBox box = new EditBox(font, x, y, w, 18, Component.literal(name + "（秒）"));
        box.setMaxLength(12);
        box.setResponder(text -> {
            if (setting) return;
            stopPreview();
            try {
                // Unparseable text leaves the field at its last value, but validate parses the box
                // text itself, so the buttons stay disabled until the text is numeric.
                double value = Double.parseDouble(text);
                switch (which) {
                    case 0 -> clip = value; case 1 -> charge = value;
                    case 2 -> launch = value; case 3 -> blast = value;
                }
            } catch (NumberFormatException ignored) {}
            validate();
        });
        return addRenderableWidget(box);
    }

    private void syncFields() {
        // Before init the boxes are null and there is nothing to write.
        if (clipBox == null) return;
        setting = true;
        clipBox.setValue(format(clip)); chargeBox.setValue(format(charge));
        launchBox.setValue(format(launch)); blastBox.setValue(format(blast));
        // setting is cleared before validate so that later user typing is handled again.
        setting = false; validate();
    }

    /**
     * Parses the box text, not the fields, so non-numeric text throws NumberFormatException; it
     * needs a non-null track, and the track duration goes to MusicLibrary.validated.
     */
    private MusicTiming timing() {
        return MusicLibrary.validated(new MusicTiming(track.hash(), Double.parseDouble(clipBox.getValue()),
            Double.parseDouble(chargeBox.getValue()), Double.parseDouble(launchBox.getValue()),
            Double.parseDouble(blastBox.getValue())), track.analysis().duration());
    }

    /**
     * NumberFormatException is an IllegalArgumentException, so bad box text lands in the same
     * catch as a rejected timing and shows the ordering hint; the result is true only with a track
     * and a timing that builds.
     */
    private boolean validate() {
        boolean valid = false;
        try {
            if (track != null) {
                timing(); valid = true;
                // Songs shorter than 75 s still pass; the message only notes the silent tail.
                message = track.analysis().duration() < 75
                    ? "歌曲不足75秒，结束后留白；演出仍为75秒"
                    : "拖动三个标记；点波形可定位试听";
            }
        } catch (IllegalArgumentException e) {
            message = "顺序：蓄力4\u201328；发射至少晚4秒；爆发至少晚8秒，最晚72秒";
        }
        if (saveButton != null) saveButton.active = valid;
        if (previewButton != null) previewButton.active = valid;
        // Starting also needs a player with permission level 2.
        if (startButton != null) startButton.active = valid && minecraft.player != null && minecraft.player.hasPermissions(2);
        return valid;
    }

    private boolean save() {
        if (!validate()) return false;
        try { stopPreview(); MusicLibrary.save(track, timing()); message = "已保存；命令保持原时间，按标记发动使用编辑时间"; return true; }
        catch (Exception e) { message = "保存失败：" + e.getMessage(); return false; }
    }

    private void cycle(int step) {
        List<MusicLibrary.Track> list = MusicLibrary.tracks(); if (list.isEmpty()) return;
        int index = 0;
        // Finds the current track by hash, leaving index 0 if it is not found; floorMod wraps both
        // ways, so with 5 tracks a step of -1 from index 0 gives 4.
        if (track != null) for (int i = 0; i < list.size(); i++) if (list.get(i).hash().equals(track.hash())) index = i;
        load(list.get(Math.floorMod(index + step, list.size())));
    }

    private void preview() {
        // The same button toggles: a running preview is stopped, otherwise a new one starts.
        if (preview != null && !preview.isStopped()) { stopPreview(); return; }
        if (!validate()) return;
        if (!ClientConfig.AUDIO.get() || !ClientConfig.MUSIC.get()) { message = "请先在模组声音配置中打开音频和音乐"; return; }
        // Stops the game's background music so it does not overlap the preview.
        minecraft.getMusicManager().stopPlaying();
        preview = new ExternalMusicSound(track, clip, cursor, true);
        minecraft.getSoundManager().play(preview);
    }

    private void stopPreview() {
        // minecraft can still be null when load runs from the constructor.
        if (preview != null) { if (minecraft != null) minecraft.getSoundManager().stop(preview); preview = null; }
    }

    @Override
    public void tick() {
        // Picks up a selection that becomes available after a scan finishes.
        if (track == null && !MusicLibrary.busy() && MusicLibrary.selected() != null) load(MusicLibrary.selected());
        if (preview != null && preview.isStopped()) {
            // Shows why playback ended, if the sound reports an error.
            if (preview.error() != null) message = preview.error();
            preview = null;
        }
    }

    private int waveTop() { return top + 36; }
    /**
     * Keeps the zoomed waveform at least 20 px tall in short windows.
     */
    private int waveBottom() { return Math.max(waveTop() + 20, height - 151); }

    @Override
    public void render(GuiGraphics graphics, int mx, int my, float delta) {
        graphics.fill(0, 0, width, height, 0xF0110D1B);
        super.render(graphics, mx, my, delta);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        graphics.drawString(font, track == null ? "将MP3放入音乐目录，再点击扫描"
            : font.plainSubstrByWidth(track.name(), span), left, 54, 0xE2CBFF, false);
        if (track != null) {
            double duration = track.analysis().duration();
            // The overview strip maps the song onto span pixels using at least 75 s; with duration
            // 300, span 400 and clip 60, the clip box runs from left+80 to left+180.
            int clipLeft = left + (int) (span * clip / Math.max(duration, 75));
            int clipRight = left + (int) (span * (clip + 75) / Math.max(duration, 75));
            graphics.fill(left, top + 12, left + span, top + 30, 0xFF2D243B);
            graphics.fill(clipLeft, top + 12, clipRight, top + 30, 0x885F35A7);
            for (int x = 0; x < span; x++) {
                // Each pixel samples the amplitude at its proportional time in the song, scaled to
                // at most 8 px above and below the strip centre.
                int h = (int) (8 * track.analysis().amplitude(x * duration / span));
                graphics.fill(left + x, top + 21 - h, left + x + 1, top + 22 + h, 0xFFA18AB9);
            }
            graphics.renderOutline(clipLeft, top + 12, Math.max(1, clipRight - clipLeft), 18, 0xFFE4BBFF);
            graphics.drawString(font, "全曲 " + format(duration) + "s · 点击选择75秒片段", left, top + 1, 0xAAA0B8, false);

            // 75秒片段的放大波形与三个标记
            int waveTop = waveTop(), waveBottom = waveBottom();
            int base = (waveTop + waveBottom) / 2;

            graphics.fill(left, waveTop, left + span, waveBottom, 0xFF21192D);
            for (int x = 0; x < span; x++) {
                // In the zoomed view each pixel covers 75/span seconds from the clip start.
                double time = clip + x * 75D / span;
                double amount = track.analysis().amplitude(time);
                int h = (int) ((waveBottom - waveTop) * 0.47 * amount);
                graphics.fill(left + x, base - h, left + x + 1, base + h + 1, 0xFF9F70D4);
            }
            double[] marks = new double[]{charge, launch, blast};
            int[] colors = new int[]{0xFFC29BFF, 0xFF63E1F0, 0xFFFFB46D};
            String[] names = new String[]{"蓄力", "发射", "爆发"};
            for (int i = 0; i < marks.length; i++) {
                // Marks are clip-relative; launch 32 with span 400 draws at left + 170.
                int x = left + (int) (marks[i] / 75D * span);
                graphics.fill(x, waveTop, x + 1, waveBottom + 3, colors[i]);
                // Each mark gets an 11 px handle row under the waveform, and mouseClicked uses the
                // same rows to choose which mark to drag.
                graphics.fill(x, waveBottom + 4 + i * 11, x + 2, waveBottom + 14 + i * 11, colors[i]);
                // The label x is clamped to [left, left+span-75] so the text stays inside the
                // panel.
                graphics.drawString(font, names[i] + " " + format(marks[i]), Math.max(left, Math.min(x + 4, left + span - 75)),
                    waveBottom + 4 + i * 11, colors[i], false);
            }
            // While a preview plays, the playhead follows the sound's time; otherwise it shows the
            // stored cursor.
            double position = preview == null ? cursor : preview.time();

            int x = left + (int) (Math.min(75, position) / 75D * span);
            graphics.fill(x, waveTop, x + 1, waveBottom, 0xFFFFFFFF);
            graphics.drawString(font, "0s", left, waveTop + 1, 0xFFFFFF, false);
            graphics.drawString(font, "75s", left + span - 20, waveTop + 1, 0xFFFFFF, false);
        }
        int step = (span - 12) / 4;
        String[] labels = new String[]{"歌曲起点 / 秒", "蓄力 / 秒", "发射 / 秒", "爆发 / 秒"};
        for (int i = 0; i < labels.length; i++) graphics.drawString(font, labels[i], left + i * (step + 4), height - 87, 0xD8C8E7, false);
        // While scanning, or with no track, the library status is shown instead of the screen
        // message.
        String state = MusicLibrary.busy() ? MusicLibrary.status() : (track == null ? MusicLibrary.status() : message);
        graphics.drawString(font, font.plainSubstrByWidth(state, span - 70), left, height - 18, 0xBAAACB, false);
    }

    private void move(double mx) {
        if (track == null) return;
        // Mouse x mapped onto 0..75 seconds of the clip.
        double seconds = Math.max(0, Math.min(75D, (mx - left) * 75D / span));
        stopPreview();
        switch (drag) {
            // The clip start maps the mouse across the whole song and is capped so clip+75 fits;
            // for songs of 75 s or less it is always 0.
            case 0 -> clip = Math.max(0, Math.min(Math.max(0, track.analysis().duration() - 75D), (mx - left) / span * track.analysis().duration()));
            // Each mark is clamped against its neighbours: charge 4..min(28, launch-4), launch
            // charge+4..min(55, blast-8), blast launch+8..72; with launch 32, dragging charge to
            // 30 gives 28.
            case 1 -> charge = Math.max(4, Math.min(Math.min(28, launch - 4), seconds));
            case 2 -> launch = Math.max(charge + 4, Math.min(Math.min(55, blast - 8), seconds));
            case 3 -> blast = Math.max(launch + 8, Math.min(72, seconds));
            // Keeps the cursor just under the clip end.
            case 4 -> cursor = Math.min(74.9, seconds);
        }
        // Rewrites the boxes without firing their responders, then revalidates.
        syncFields();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && track != null && mx >= left && mx <= left + span) {
            // Hit zones: the overview strip, then three 11 px handle rows starting 4 px below the
            // waveform, then the waveform itself; a click 15 px below waveBottom gives (15-4)/11 =
            // 1, so drag 2 (launch).
            if (my >= top + 12 && my <= top + 30) drag = 0;
            else if (my >= waveBottom() + 4 && my < waveBottom() + 37) drag = 1 + (int) (my - waveBottom() - 4) / 11;
            else if (my >= waveTop() && my <= waveBottom()) drag = 4;
            else drag = -1;
            // The click position is applied at once and the event is consumed.
            if (drag >= 0) { move(mx); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Only drags that started on one of this screen's zones are handled here.
        if (button == 0 && drag >= 0) { move(mx); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) { drag = -1; return super.mouseReleased(mx, my, button); }

    /**
     * Stops the sound however the screen is replaced, including when the start button closes it.
     */
    @Override
    public void removed() { stopPreview(); }

    @Override
    public void onClose() { stopPreview(); minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Locale.ROOT always writes '.' as the decimal point, so Double.parseDouble can read the box
     * values back.
     */
    private static String format(double value) { return String.format(Locale.ROOT, "%.2f", value); }
}
