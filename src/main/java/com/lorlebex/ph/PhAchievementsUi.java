/*
 * Builds a snapshot of achievement progress and shows it as a one-line summary or as a filterable
 * Android dialog. The snapshot comes from tab-separated text returned by native code when that is
 * requested and available; otherwise it comes from a key=value file checked against the built-in
 * catalog. showDialog loads one snapshot, then one rebuild runnable redraws the header, the three
 * filter tabs and the rows each time a tab is clicked, with the chosen filter kept in a
 * one-element array shared by the lambdas. Reset either calls the native reset or deletes the
 * file, then runs the caller's callback, while the open dialog keeps the snapshot it loaded.
 */
package com.lorlebex.ph;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Native achievements state plus an achievements dialog. */
final class PhAchievementsUi {
    /**
     * Opaque ARGB colours. GOLD marks unlocked rows and the selected tab, ROW is the background
     * for locked rows and unselected tabs, and HINT is used for secondary text.
     */
    private static final int GOLD = 0xFFF5C542;
    private static final int ACCENT = 0xFF8AB4FF;
    private static final int PANEL = 0xFF181820;
    private static final int ROW = 0xFF23232D;
    private static final int GOLD_BG = 0xFF2D2514;
    private static final int HINT = 0xFF9898A8;

    // max == 0 means boolean.
    private static final Object[][] CATALOG = {
        {1, "permission_shmermission", "Permission Shmermission", "Learn swordplay from Oshus after raiding his storage.", 1, "Story", 0},
        {2, "treasure_hunter", "Treasure Hunter", "Obtain six types of treasure.", 5, "Collectibles", 6},
        {3, "seeker_of_power", "Seeker of Power", "Collect 10 Power Gems.", 5, "Collectibles", 10},
        {4, "omnipotence", "Omnipotence", "Collect all 20 Power Gems.", 10, "Collectibles", 20},
        {5, "seeker_of_wisdom", "Seeker of Wisdom", "Collect 10 Wisdom Gems.", 5, "Collectibles", 10},
        {6, "omniscience", "Omniscience", "Collect all 20 Wisdom Gems.", 10, "Collectibles", 20},
        {7, "seeker_of_courage", "Seeker of Courage", "Collect 10 Courage Gems.", 5, "Collectibles", 10},
        {8, "omnivalor", "Omnivalor", "Collect all 20 Courage Gems.", 10, "Collectibles", 20},
        {9, "africus", "Africus", "Acquire the Southwestern Sea chart.", 3, "Story", 0},
        {10, "corus", "Corus", "Acquire the Northwestern Sea chart.", 3, "Story", 0},
        {11, "vulturnus", "Vulturnus", "Acquire the Southeastern Sea chart.", 3, "Story", 0},
        {12, "caecias", "Caecias", "Acquire the Northeastern Sea chart.", 3, "Story", 0},
        {13, "scorching_earth", "Scorching Earth", "Defeat Blaaz without healing.", 5, "Bosses", 0},
        {14, "hidden_in_flame", "Hidden in Flame", "Free the Spirit of Power.", 5, "Story", 0},
        {15, "a_vision_of_darkness", "A Vision of Darkness", "Rescue Astrid, the fortuneteller on the Isle of Ember.", 1, "Story", 0},
        {16, "back_at_ya", "Back at Ya!", "Acquire the boomerang.", 3, "Items", 0},
        {17, "tempus_fugit", "Tempus Fugit", "Acquire the Phantom Hourglass.", 5, "Story", 0},
        {18, "open_fire", "Open Fire!", "Buy Eddo's cannon.", 3, "Items", 0},
        {19, "dig_to_the_center", "Dig to the Center of the Earth!", "Obtain the shovel.", 3, "Items", 0},
        {20, "where_the_wind_blows", "Where the Wind Blows", "Reach the Isle of Gust for the first time.", 1, "Story", 0},
        {21, "and_kablooey", "And Kablooey!", "Obtain bombs.", 3, "Items", 0},
        {22, "a_short_fuse", "A Short Fuse", "Defeat Cyclok within 45 seconds.", 10, "Bosses", 0},
        {23, "hidden_in_wind", "Hidden in Wind", "Free the Spirit of Wisdom.", 5, "Story", 0},
        {24, "the_sands_of_time", "The Sands of Time", "Fill the Phantom Hourglass with 25 minutes' worth of Sand of Hours.", 10, "Collectibles", 25},
        {25, "mental_reflection", "Mental Reflection", "Solve the crest puzzle in the second section of the Temple of the Ocean King.", 3, "Story", 0},
        {26, "an_arm_and_a_leg", "An Arm and a Leg", "Buy the Salvage Arm.", 1, "Items", 0},
        {27, "a_bowyers_pride", "A Bowyer's Pride", "Obtain the bow.", 3, "Items", 0},
        {28, "minimalist", "Minimalist", "Defeat Crayk using at most one arrow.", 10, "Bosses", 0},
        {29, "hidden_in_oblivion", "Hidden in Oblivion", "Free the Spirit of Courage.", 5, "Story", 0},
        {30, "quadruple_break_up", "Quadruple Break Up", "Win at Dead Man's Volley and earn the Ghost Key using thirty-six sword swings or fewer.", 25, "Bosses", 0},
        {31, "petraphobia", "Petraphobia", "Find Tetra.", 5, "Story", 0},
        {32, "two_in_a_row", "Two in a Row", "Obtain the Northeastern Sea chart while having obtained neither the Bombchu bag nor the grappling hook.", 5, "Endgame", 0},
        {33, "precision_demolition", "Precision Demolition", "Obtain the Bombchu bag.", 3, "Items", 0},
        {34, "seamless_relay", "Seamless Relay", "Complete Dongorongo's first phase without switching between Link and Gongoron more than eight times.", 5, "Bosses", 0},
        {35, "why_dont_ya_just_shoot_him", "Why Don't Ya Just Shoot Him?", "Complete Dongorongo's second phase without using your sword on it.", 10, "Bosses", 0},
        {36, "sanguine_ore", "Sanguine Ore", "Obtain Crimsonine.", 5, "Story", 0},
        {37, "the_hooks", "The Hooks!", "Obtain the grappling hook.", 3, "Items", 0},
        {38, "one_head_is_better_than_two", "One Head Is Better than Two", "Defeat Gleeok and take its Sand of Hours without taking damage.", 5, "Bosses", 0},
        {39, "lacrimal_ore", "Lacrimal Ore", "Obtain Azurine.", 5, "Story", 0},
        {40, "rookie_cartographer", "Rookie Cartographer", "Collect three treasure maps.", 3, "Collectibles", 3},
        {41, "regular_cartographer", "Regular Cartographer", "Collect seven treasure maps.", 5, "Collectibles", 7},
        {42, "veteran_cartographer", "Veteran Cartographer", "Collect fifteen treasure maps.", 10, "Collectibles", 15},
        {43, "legendary_cartographer", "Legendary Cartographer", "Collect all thirty-one treasure maps.", 25, "Collectibles", 31},
        {44, "stop", "Stop!", "Obtain the hammer.", 3, "Items", 0},
        {45, "hammer_time", "Hammer Time!", "Defeat Eox within 2:30.", 5, "Bosses", 0},
        {46, "sudorific_ore", "Sudorific Ore", "Obtain Aquanine.", 5, "Story", 0},
        {47, "be_the_crane", "Be the Crane", "Salvage treasure without damaging the Salvage Arm.", 5, "Minigames", 0},
        {48, "world_explorer", "World Explorer", "Discover all uncharted islands.", 10, "Collectibles", 4},
        {49, "rollin_rollin_rollin", "Rollin', Rollin', Rollin'", "Finish the Goron Game in thirty seconds or less.", 25, "Minigames", 0},
        {50, "armed_to_the_teeth", "Armed to the Teeth", "Get all bomb, Bombchu, and quiver upgrades.", 10, "Collectibles", 6},
        {51, "heartthrob", "Heartthrob", "Collect all thirteen Heart Containers.", 10, "Collectibles", 13},
        {52, "second_intention", "Second Intention", "Score a total of 90 hits in a row during training without getting hit yourself.", 5, "Minigames", 0},
        {53, "action_port", "Action Port", "Get a score of 2640 in the cannon minigame.", 10, "Minigames", 0},
        {54, "renowned_angler", "Renowned Angler", "Catch all five major species of fish.", 10, "Collectibles", 5},
        {55, "gale_treader", "Gale Treader", "Find all six Golden Frogs.", 10, "Collectibles", 6},
        {56, "double_hero", "Double Hero", "Score more than 200 hits during training.", 3, "Minigames", 0},
        {57, "sharpshooter", "Sharpshooter", "Get a combo of 25 or more at the Shooting Range.", 5, "Minigames", 0},
        {58, "thorough_exorcism", "Thorough Exorcism", "Get a score of 2000 or more at the Shooting Range.", 10, "Minigames", 0},
        {59, "ars_bellica", "Ars Bellica", "Obtain the Swordsman's Scroll.", 10, "Items", 0},
        {60, "the_phantombuster", "The Phantombuster", "Forge the Phantom Sword.", 5, "Story", 0},
        {61, "the_virtue_of_balance", "The Virtue of Balance", "Upgrade all spirits' abilities to Level 2.", 25, "Collectibles", 3},
        {62, "pristine_path", "Pristine Path", "Complete the Temple of the Ocean King with 25:00 remaining in the Phantom Hourglass.", 25, "Endgame", 0},
        {63, "eroding_will", "Eroding Will", "Complete the Temple of the Ocean King from beginning to end within 5:30 without replenishing sand.", 25, "Endgame", 0},
        {64, "leech_killer", "Leech Killer", "Defeat Bellum's first phase without your life energy dipping three hearts below its maximum.", 5, "Endgame", 0},
        {65, "the_green_baron", "The Green Baron", "Defeat Bellum's second phase without your ship being damaged more than six times.", 10, "Endgame", 0},
        {66, "defender_of_the_seas", "Defender of the Seas", "Defeat Bellum's final phase while taking less than three hearts of damage and without any spirit abilities equipped.", 25, "Endgame", 0},
        {67, "a_wish_for_freedom", "A Wish for Freedom", "Save the World of the Ocean King from Bellum's influence.", 25, "Endgame", 0},
    };

    /**
     * Expects the first line to be a header of unlocked count, total count, unlocked points and
     * total points, and each later line to have number, id, title, description, points, category,
     * unlocked flag, current and max, all tab-separated. Returns null on null or empty input so
     * callers fall back to the file.
     */
    static Snapshot fromNative() {
        String raw = PhInput.nativeAchievementsData();
        if (raw == null || raw.isEmpty()) return null;
        Snapshot s = new Snapshot();
        String[] lines = raw.split("\n");
        // String.split drops trailing empty strings, so a raw value of only "\n" yields zero
        // elements and lands here.
        if (lines.length == 0) return null;
        String[] hdr = lines[0].split("\t");
        // The counts are taken from the header as given and are not recomputed from the rows. A
        // header with fewer than four fields leaves all four at 0, but the rows are still read.
        if (hdr.length >= 4) {
            s.unlockedCount  = parseInt(hdr[0]);
            s.totalCount     = parseInt(hdr[1]);
            s.unlockedPoints = parseInt(hdr[2]);
            s.totalPoints    = parseInt(hdr[3]);
        }
        for (int i = 1; i < lines.length; i++) {
            // A limit of -1 keeps trailing empty fields. A row ending in two tabs therefore still
            // has nine fields, and its empty cur and max parse to 0 instead of the row being
            // skipped.
            String[] f = lines[i].split("\t", -1);
            if (f.length < 9) continue;
            // Only the exact text "1" marks an entry unlocked; any other flag value, including
            // "true", reads as locked. Numbers that fail to parse become 0 through parseInt.
            s.items.add(new Entry(parseInt(f[0]), f[1], f[2], f[3], parseInt(f[4]), f[5],
                    "1".equals(f[6]), parseInt(f[7]), parseInt(f[8])));
        }
        return s;
    }

    /**
     * Any non-blank line that is not a comment and has a key before '=' marks that key unlocked,
     * and the value after '=' is ignored. A missing file or a read error leaves whatever keys were
     * read so far, which may be none, so every catalog entry shows as locked.
     */
    static Snapshot fromFile(File file) {
        Set<String> unlocked = new HashSet<>();
        if (file != null && file.isFile()) {
            try (BufferedReader r = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    int eq = line.indexOf('=');
                    // eq > 0 skips lines that start with '=' as well as lines without '='. For
                    // example, "omnipotence = 1" adds "omnipotence".
                    if (eq > 0) unlocked.add(line.substring(0, eq).trim());
                }
            } catch (Exception ignored) {}
        }
        // All totals are derived from CATALOG, so file keys that match no catalog id never count,
        // and repeated keys collapse in the set.
        Snapshot s = new Snapshot();
        s.totalCount = CATALOG.length;
        for (Object[] c : CATALOG) {
            String id = (String) c[1];
            // Column 4 holds the points and column 6 the progress maximum; the casts unbox the
            // stored Integer values.
            int points = (int) c[4], max = (int) c[6];
            boolean u = unlocked.contains(id);
            s.totalPoints += points;
            if (u) { s.unlockedCount++; s.unlockedPoints += points; }
            // The file holds no progress data, so unlocked entries count as complete.
            s.items.add(new Entry((int) c[0], id, (String) c[2], (String) c[3], points,
                    (String) c[5], u, u ? max : 0, max));
        }
        return s;
    }

    /**
     * Native data is used only when useNative is set and fromNative returns a snapshot; otherwise
     * the file is read. For example, 3 entries unlocked out of 67 worth 15 points renders as "3 /
     * 67  ·  15 / T pts", where T is the total points.
     */
    static String summaryText(File fallbackFile, boolean useNative) {
        Snapshot s = useNative ? fromNative() : null;
        if (s == null) s = fromFile(fallbackFile);
        return String.format(Locale.US, "%d / %d  ·  %d / %d pts",
                s.unlockedCount, s.totalCount, s.unlockedPoints, s.totalPoints);
    }

    static void showDialog(Activity activity, File fallbackFile, boolean useNative,
                           Runnable onChanged) {
        final float dp = activity.getResources().getDisplayMetrics().density;
        // Held in an array so the tab click lambdas can change it. The values are 0 for all, 1 for
        // unlocked and 2 for locked.
        final int[] filter = {0}; // 0 all, 1 unlocked, 2 locked
        // The snapshot is loaded once when the dialog opens, and every rebuild reuses it.
        final Snapshot[] snap = {useNative ? fromNative() : null};
        if (snap[0] == null) snap[0] = fromFile(fallbackFile);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PANEL);
        int padding = px(dp, 14);
        root.setPadding(padding, padding, padding, padding);

        final TextView summary = makeText(activity, "", 15, GOLD, true);
        root.addView(summary);

        LinearLayout filters = new LinearLayout(activity);
        filters.setPadding(0, px(dp, 8), 0, px(dp, 8));
        root.addView(filters);

        ScrollView sv = new ScrollView(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // The list scrolls inside a fixed 340dp-high area, so a long catalog does not stretch the
        // dialog.
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                px(dp, 340)));

        // A lambda cannot refer to the local it is being assigned to, so the holder array lets the
        // tab listeners created inside the runnable call it again.
        final Runnable[] rebuildHolder = new Runnable[1];
        rebuildHolder[0] = () -> {
            Snapshot s = snap[0];
            // The percentage uses integer division and truncates: 10 of 67 gives 1000 / 67 = 14. A
            // zero total gives 0 instead of dividing by zero.
            int pct = s.totalCount > 0 ? (s.unlockedCount * 100 / s.totalCount) : 0;
            summary.setText(String.format(Locale.US,
                    "%d / %d unlocked  ·  %d / %d pts (%d%%)",
                    s.unlockedCount, s.totalCount, s.unlockedPoints, s.totalPoints, pct));

            // The tabs are recreated on every run so the selected colours follow filter[0].
            filters.removeAllViews();
            // Math.max keeps the Locked count at 0 or above when a native header reports more
            // unlocked than total.
            String[] labels = {
                "All (" + s.totalCount + ")",
                "Unlocked (" + s.unlockedCount + ")",
                "Locked (" + Math.max(0, s.totalCount - s.unlockedCount) + ")"
            };
            for (int i = 0; i < 3; i++) {
                final int idx = i;
                boolean sel = filter[0] == i;
                TextView tab = makeText(activity, labels[i], 13, sel ? Color.BLACK : Color.WHITE, true);
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(px(dp, 8), px(dp, 6), px(dp, 8), px(dp, 6));
                tab.setBackground(rounded(dp, sel ? GOLD : ROW));
                // A click only stores the tab index and redraws everything; no data is reloaded.
                tab.setOnClickListener(v -> {
                    filter[0] = idx;
                    rebuildHolder[0].run();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // A zero width with weight 1 gives the three tabs equal widths, and the margin
                // separates the second and third from their left neighbour.
                if (i > 0) lp.leftMargin = px(dp, 6);
                filters.addView(tab, lp);
            }

            // Rows are rebuilt from scratch, so entries hidden by the filter leave no stale views
            // behind.
            list.removeAllViews();
            int shown = 0;
            for (Entry e : s.items) {
                // Filter 1 drops locked entries and filter 2 drops unlocked ones; filter 0 keeps
                // all of them.
                if (filter[0] == 1 && !e.unlocked) continue;
                if (filter[0] == 2 && e.unlocked) continue;
                shown++;

                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL);
                int pad = px(dp, 10);
                row.setPadding(pad, px(dp, 8), pad, px(dp, 8));
                row.setBackground(rounded(dp, e.unlocked ? GOLD_BG : ROW));

                LinearLayout topLine = new LinearLayout(activity);
                topLine.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = makeText(activity,
                        (e.unlocked ? "★ " : "☆ ") + e.title,
                        14, e.unlocked ? GOLD : Color.WHITE, true);
                // Weight 1 makes the title take the remaining width, which pushes the points label
                // to the right edge.
                topLine.addView(title, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView pts = makeText(activity, "+" + e.points + " pts", 12,
                        e.unlocked ? GOLD : HINT, true);
                topLine.addView(pts);
                row.addView(topLine);

                String descText = e.desc;
                // Progress is appended only when max is above 0. A file-based treasure_hunter
                // shows "(6/6)" when unlocked and "(0/6)" when locked.
                if (e.max > 0) descText += "  (" + e.cur + "/" + e.max + ")";
                TextView desc = makeText(activity, descText, 12,
                        e.unlocked ? 0xFFE6E6F0 : HINT, false);
                desc.setPadding(0, px(dp, 2), 0, 0);
                row.addView(desc);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = px(dp, 6);
                list.addView(row, lp);
            }
            // Any filter other than 1 gets the all-unlocked text, which fits the Locked tab when
            // nothing is locked.
            if (shown == 0) {
                TextView empty = makeText(activity, filter[0] == 1
                        ? "No achievements unlocked yet." : "All achievements unlocked!",
                        14, HINT, false);
                empty.setPadding(px(dp, 6), px(dp, 12), 0, 0);
                list.addView(empty);
            }
        };
        // Runs once before the dialog is shown so the first view is already filled.
        rebuildHolder[0].run();

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Achievements")
                .setView(root)
                .setPositiveButton("Close", null);
        // The reset button appears only when the snapshot loaded at opening has at least one
        // unlocked entry.
        if (snap[0].unlockedCount > 0) {
            b.setNeutralButton("Reset all", (dd, w) ->
                new AlertDialog.Builder(activity)
                    .setTitle("Reset achievements?")
                    .setMessage("This clears all local unlocked achievements. Your game save is untouched.")
                    .setPositiveButton("Reset", (d2, w2) -> {
                        // The choice follows useNative, not the source the snapshot came from.
                        // With useNative set and fromNative returning null, the dialog shows file
                        // data but the reset goes to native code.
                        if (useNative) PhInput.nativeResetAchievements();
                        else if (fallbackFile != null && fallbackFile.isFile()) fallbackFile.delete();
                        // The callback runs after the reset so the caller can refresh its own
                        // views; this dialog's snapshot and rows are not reloaded.
                        if (onChanged != null) onChanged.run();
                    })
                    .setNegativeButton("Cancel", null).show());
        }
        b.show();
    }

    /**
     * Trims surrounding whitespace before parsing. Null, empty or non-numeric input, and values
     * out of int range, all return 0 because every exception is caught.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 14dp at density 2.625
     * gives 36.75 + 0.5 = 37.25, which casts to 37.
     */
    private static int px(float dp, float v) { return (int)(v * dp + 0.5f); }
    /**
     * The size is given in sp, so text follows the user's font scale as well as the screen
     * density.
     */
    private static TextView makeText(Activity a, String text, float sp, int color, boolean bold) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }
    /**
     * Builds a fresh drawable on each call, since one drawable is not shared between views;
     * corners are 8dp.
     */
    private static GradientDrawable rounded(float dp, int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(px(dp, 8));
        return g;
    }

    /**
     * The counts come either from the native header or from the catalog walk in fromFile, so they
     * are not checked against items.
     */
    static final class Snapshot {
        final List<Entry> items = new ArrayList<>();
        int unlockedCount, totalCount, unlockedPoints, totalPoints;
    }

    /**
     * cur and max carry progress; a max of 0 marks a yes/no achievement whose row shows no
     * progress.
     */
    static final class Entry {
        final int number; final String id, title, desc, category; final int points;
        boolean unlocked; int cur, max;
        Entry(int n, String id, String t, String d, int p, String c, boolean u, int cur, int max) {
            this.number = n; this.id = id; title = t; desc = d; points = p; category = c;
            unlocked = u; this.cur = cur; this.max = max;
        }
    }
}
