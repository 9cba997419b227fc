/**
 * The create-role screen's per-career table (state 17): rows {career, first skin}. A career's
 * looks come in pairs, the first skin and the one after it (GameFlow.skinForClass). The client
 * holds no rows of its own; until some are put here no career has a skin and skinForClass
 * gives -1. The careers each race may take are the server's race table (GameCanvas.raceFlags).
 */
public final class RoleTable {
    public static int[][] careerSkins = new int[0][];
}
