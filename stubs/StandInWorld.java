/*
 * StandInWorld: the state and the replies of the stand-in game server (GameServer), not the real
 * server. It keeps, in memory only, the accounts registered, the roles created and each role's
 * place on its map, and computes every reply from the request and that state. Each handler below
 * reads the request as the client builds it (PacketHandler.processShort and the callers that fill
 * ServerConnection.scratchBuffer) and writes the reply in the exact order the client's handler
 * for the negated id reads it. Strings are a 2-byte length and UTF-8 (PacketHandler.readString),
 * blocks a 4-byte length and the bytes (PacketHandler.readBytes), all big-endian.
 */
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class StandInWorld {

    /** The one passport (account type) the stand-in offers, as the -5100 list gives it. */
    static final int PASSPORT = 1;

    /** Seconds between the client's keep-alive packets (id 1), given in -4999. */
    static final int KEEP_ALIVE_SECONDS = 30;

    /** The client offers role creation only below 4 roles (GameFlow.onRoleSelectScreen). */
    static final int MAX_ROLES = 4;

    /** The number the help-and-billing form's SMS goes to; a fictional one (555-01xx). */
    static final String SMS_NUMBER = "5550123";

    /** Walking speed in pixels, the unit PathWalker.fromBytes and -213 take (17920 >> 8). */
    private static final int BASE_SPEED = 70;

    private static final int BAG_SIZE = 24;

    /** The equipment slots of state 27's grid (GameMenu.updateState draws ten). */
    private static final int EQUIPMENT_SLOTS = 10;

    /** The highest level a role reaches (the profile's level bar). */
    private static final int MAX_LEVEL = 60;

    /** The server table (resource type 7) of the races, GameCanvas.raceFlags. */
    private static final int RACE_TABLE = 5;

    /**
     * Per race (0, 1 on side 0; 2, 3 on side 1), its row of the race table: the careers it has and
     * those a new role may take, as bit masks (GameFlow.onCreateRoleScreen, isClassAllowed). A
     * side's two races share the four careers.
     */
    private static final short[][] RACES = {{3, 3}, {12, 12}, {3, 3}, {12, 12}};

    /** The server table (resource type 7) of the unit templates, GameCanvas.lookupSkillValue. */
    private static final int UNIT_TABLE = 0;
    static final int MONSTER_TEMPLATE = 1;
    static final int NPC_TEMPLATE = 2;

    /**
     * The unit templates, rows of the unit table: {template, sheet kind (0: a sprite by id), sprite
     * id (resource type 1, Actor.registerItem), palette, mapping, 3 x equipment (0: none), 3 x
     * effect (-1: none), weapon (0: none)}, as GameUnit.initialize and Actor.attachSprite read them.
     */
    private static final short[][] TEMPLATES = {
        {MONSTER_TEMPLATE, 0, 101, 0, 0, 0, 0, 0, -1, -1, -1, 0},
        {NPC_TEMPLATE, 0, 102, 0, 0, 0, 0, 0, -1, -1, -1, 0},
    };

    /**
     * The skills every role has (the client's skill table, /0 entry 2, has their rows): {id,
     * cooldown ms, mana, damage}. Their ids are the states a cast plays (1000-6000, GameUnit).
     */
    static final int[][] SKILLS = {{1001, 1500, 0, 25}, {1003, 4000, 10, 40}};
    static final String[] SKILL_NAMES = {"Strike", "Heavy blow"};

    /** Heavy blow (1003) stuns the monster it hits: this buff (a textureData[2] row) for STUN_MS. */
    static final int STUN_SKILL = 1003;
    static final int STUN_BUFF = 2001;
    static final int STUN_MS = 3000;

    /** How near (pixels) the caster must stand to a unit it casts at. */
    static final int SKILL_RANGE = 48;

    /** A monster killed comes back, with full hit points, this long after its death. */
    static final int RESPAWN_MS = 10000;

    /** The other role online, driven by the stand-in: always on the start map, near the spawn. */
    static final String RIVAL = "Rival";

    private final Hashtable accounts = new Hashtable();
    private final Hashtable accountsByKey = new Hashtable();
    private final Hashtable roles = new Hashtable();
    private final Hashtable maps = new Hashtable();
    private final Vector online = new Vector();
    private final Vector orders = new Vector();
    /** The units (monsters, NPCs) by id, on their maps. */
    private final Hashtable units = new Hashtable();
    /** What the world does later by itself: a monster's return, the end of a stun. */
    private final Timer timer = new Timer(true);
    private final Vector offers = new Vector();
    private final Vector guilds = new Vector();
    /** The last event's results (-316's body), or null before any event has ended. */
    private byte[] eventResults;
    /** An event runs (startEvent until endEvent): a role entering the world then is in it (writePlayer). */
    private boolean eventRunning;
    private int nextOfferId = 1;
    private final Random random = new Random();
    private int nextRoleId = 1001;
    private int nextGuest = 1;
    private String gameHost;
    private int gamePort;
    /** The client version the stand-in has (GameServer's version argument); null: the client's own. */
    String version;

    /** The starting map of every role: 24 x 32 cells, blocked around its edge. */
    private final GameMap startMap = new GameMap("standin01", "Stand-in field", 1, 24, 32, 1);

    /** The stand-in's own role on the start map, for other handlers to address by name and id. */
    final Role rival;

    StandInWorld() {
        maps.put(startMap.key, startMap);
        rival = new Role(nextRoleId++, RIVAL, 1, 0, 1, startMap);
        rival.x = startMap.spawnX - 48;
        rival.y = startMap.spawnY;
        roles.put(new Integer(rival.id), rival);
        addUnit(new Unit(50001, "Slime", MONSTER_TEMPLATE, 2, 100, startMap, startMap.spawnX + 48, startMap.spawnY));
        addUnit(new Unit(50002, "Keeper", NPC_TEMPLATE, 1, 500, startMap, startMap.spawnX, startMap.spawnY - 40));
    }

    private void addUnit(Unit unit) {
        units.put(new Integer(unit.id), unit);
    }

    void setGameAddress(String host, int port) {
        gameHost = host;
        gamePort = port;
    }

    // ---- dispatch ----

    synchronized void handleHttp(Session s, int id, byte[] payload) {
        In in = new In(payload);
        try {
            switch (id) {
                case 5100: versionCheck(s, in); break;
                case 5020: register(s, in); break;
                case 5121: logIn(s, in); break;
                case 5023: changePassword(s, in); break;
                case 5028: bind(s, in); break;
                case 5026:
                case 5031: refreshServers(s, in); break;
                default: GameServer.log("no reply for HTTP request " + id);
            }
        } catch (RuntimeException e) {
            GameServer.log("request " + id + " could not be read: " + e);
        }
    }

    synchronized void handleGame(Session s, int id, byte[] payload) {
        In in = new In(payload);
        try {
            switch (id) {
                case 4999: listRoles(s, in); break;
                case 103: createRole(s, in); break;
                case 112: deleteRole(s, in); break;
                case 113: renameRole(s, in); break;
                case 104: enterWorld(s, in); break;
                case 110: reconnect(s); break;
                case 201: sendMap(s, in); break;
                case 202: sendResource(s, in); break;
                case 203: enterMap(s); break;
                case 500: sendStats(s, in); break;
                case 503: sendBag(s); break;
                case 1: break; // keep-alive: reading it restarted the link's timeout
                case 200:
                case 216:
                case 213: move(s, in); break;
                case 300: cast(s, in); break;
                case 1102: roleInfo(s, in); break;
                case 1103: unitInfo(s, in); break;
                case 4201: submitForm(s, in); break;
                case 1801: chat(s, in); break;
                case 1804: openBroadcast(s); break;
                case 1803: broadcast(s, in); break;
                case 3601: ranking(s); break;
                case 209: tips(s); break;
                case 2213: exchangeRate(s); break;
                case 2212: exchangePage(s, in); break;
                case 2214: postOffer(s, in); break;
                case 2215: takeOffer(s, in, true); break;
                case 2216: takeOffer(s, in, false); break;
                case 3200: entryTitle(s); break;
                case 3404: entryBoard(s); break;
                case 3403: takeEntry(s, in); break;
                case 3405: entryDetail(s, in); break;
                case 1716: guildState(s, in); break;
                case 1700: foundGuild(s, in); break;
                case 1701: guildList(s, in); break;
                case 1702: guildMembers(s, in); break;
                case 1703: guildApplicants(s, in); break;
                case 1720: guildBuildings(s); break;
                case 1708: guildSummary(s); break;
                case 1713: guildText(s, in); break;
                case 1709: guildInvite(s, in); break;
                case 1707: guildLeave(s, in); break;
                case 1719: guildRanks(s, in); break;
                case 1721: guildSetRank(s, in); break;
                case 1722: guildHandOver(s, in); break;
                case 1725: guildDisband(s, in); break;
                case 1704: guildApply(s, in); break;
                case 1706: guildAnswer(s, in); break;
                case 1726: guildTitles(s); break;
                case 1727: nameTitles(s, in); break;
                case 1730: hallDonation(s, in); break;
                case 1723: donate(s, in); break;
                case 2801: helpCategories(s); break;
                case 2802: helpForm(s, in); break;
                case 1002: sendMail(s, in); break;
                case 1003: listMail(s, in); break;
                case 1004: openMail(s, in); break;
                case 1005: takeAttachment(s, in); break;
                case 1001: deleteMail(s, in); break;
                case 1006: deleteAllMail(s, in); break;
                case 1203: listFriends(s, in); break;
                case 1201: addFriend(s, in); break;
                case 1202: removeFriend(s, in); break;
                case 1301: invite(s, in); break;
                case 1300: sendTeam(s); break;
                case 1303: leaveTeam(s, in); break;
                case 1308: disbandTeam(s, in); break;
                case 1101: sendProfile(s, in); break;
                case 1401: sendProfileBars(s, in); break;
                case 504: sendItemDetail(s, in); break;
                case 505: itemAction(s, in); break;
                case 304: talentTree(s, in); break;
                case 303: learnTalent(s, in); break;
                case 311: statRows(s); break;
                case 4020: listKinds(s); break;
                case 2701: takeText(s, in); break;
                case 1619: mapMenu(s, in); break;
                case 1601: itemTable(s, in); break;
                case 3701: titleTables(s, in); break;
                case 3800: npcPage(s, in); break;
                case 3906: timedSetting(s, in); break;
                case 4902: modeCode(s, in); break;
                case 309: optionList(s); break;
                case 1605: optionChosen(s, in); break;
                case 312: roleNotice(s, in); break;
                case 3921: toggle(s, in, 3921); break;
                case 3925: toggle(s, in, 3925); break;
                case 3955: toggle(s, in, 3955); break;
                case 3100: keepSettings(s, in); break;
                case 208: mapTip(s); break;
                case 3000: probe(s, in); break;
                case 4202: takeReport(s, in); break;
                case 316: sendResults(s); break;
                case 314: eventRoles(s); break;
                case 107: leaveGame(s, in); break;
                case 2901: bindPhone(s, in); break;
                case 313: entryList(s); break;
                case 521: ride(s, in); break;
                case 212: flag212(s); break;
                case 911: statsTable(s); break;
                case 909: craftList(s); break;
                case 1901: specialCraftList(s); break;
                case 906: craftRecipe(s, in); break;
                case 907: craft(s, in); break;
                case 607: talk(s, in); break;
                case 901: shop(s, in); break;
                case 902: buy(s, in); break;
                case 903: sellList(s, in); break;
                case 904: sell(s, in); break;
                case 2503: store(s, in); break;
                case 2103: nameStore(s, in); break;
                case 2106: putUp(s, in); break;
                case 701: questLog(s, in); break;
                case 702: questDetail(s, in); break;
                case 703: offerQuest(s, in); break;
                case 704: acceptQuest(s, in); break;
                case 705: claimQuest(s, in); break;
                case 706: abandonQuest(s, in); break;
                case 222: route(s, in); break;
                case 1614: questBoard(s, in); break;
                case 1615: boardQuest(s, in); break;
                case 1616: takeBoardQuest(s, in); break;
                default: GameServer.log("no reply for game request " + id);
            }
        } catch (RuntimeException e) {
            GameServer.log("request " + id + " could not be read: " + e);
        }
    }

    /** The socket's first bytes: the key the login reply gave out names the account. */
    synchronized void identify(Session s, byte[] key) {
        s.account = (Account) accountsByKey.get(hex(key));
        online.addElement(s);
    }

    /** The server stops: nothing more happens later. */
    void stop() {
        timer.cancel();
    }

    synchronized void leave(Session s) {
        online.removeElement(s);
        if (s.onMap) {
            s.onMap = false;
            sendToMap(s.role.map, s, -206, new Out().i(s.role.id));
        }
    }

    /** The place (x, y in pixels) kept for the role of that name, or null if there is none. */
    synchronized int[] placeOf(String name) {
        Role role = roleNamed(name);
        return role == null ? null : new int[] {role.x, role.y};
    }

    /** The id of the role of that name, or -1 (a test's view of the world). */
    synchronized int roleId(String name) {
        Role role = roleNamed(name);
        return role == null ? -1 : role.id;
    }

    /** The id of the monster or NPC of that name, or -1. */
    synchronized int unitId(String name) {
        for (Enumeration e = units.elements(); e.hasMoreElements();) {
            Unit unit = (Unit) e.nextElement();
            if (unit.name.equals(name)) {
                return unit.id;
            }
        }
        return -1;
    }

    /** The hit points kept for a monster or NPC. */
    synchronized int hpOf(int unitId) {
        return ((Unit) units.get(new Integer(unitId))).hp;
    }

    /** The role of that name (a player's or the stand-in's rival), or null. */
    synchronized Role roleNamed(String name) {
        for (Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role role = (Role) e.nextElement();
            if (role.name.equals(name)) {
                return role;
            }
        }
        return null;
    }

    /** What the role of that name said on chat ("channel:text", oldest first), or null. */
    synchronized Vector saidBy(String name) {
        Role role = roleNamed(name);
        return role == null ? null : role.said;
    }

    // ---- HTTP: the login phase ----

    /**
     * 5100 (PacketHandler.writeClientInfo): i 2, S version, S channel, S user id, S user agent,
     * i width, i height. -5100 (handleUpdateCheckFull): b type, S message, then for types other
     * than 0: S new version, and for type 1 ("no update"): S page url, s n, n x (b passport,
     * S name, b state). The client's version (its MIDlet-Version) is compared, part by part, with
     * the stand-in's own: equal, type 1, and the client sends its real request (sendCode); the
     * client's newer, type 0, a notice (dialog 26) and no more; the stand-in's newer in its last
     * part only, type 2, an update offered (question 26: answer 0 goes on with the request, 1
     * exits); in an earlier part, type 3, an update needed (question 26: either answer exits).
     * State 0: the register form (EditForm type 0) offers only the passports in state 0.
     */
    private void versionCheck(Session s, In in) {
        in.i();
        String client = in.str();
        String own = version == null ? client : version;
        int type = compareVersions(client, own);
        Out out = new Out().b(type);
        if (type == 0) {
            s.send(-5100, out.str("The version " + client + " is newer than the server's " + own + "."));
        } else if (type != 1) {
            s.send(-5100, out.str("http://stand-in.example/download").str(own));
        } else {
            s.send(-5100, out.str("").str(own).str("").s(1).b(PASSPORT).str("Stand-in").b(0));
        }
    }

    /** The -5100 type for a client of version client where the stand-in has own: 1 equal, 0 client newer, 2 or 3 older. */
    private static int compareVersions(String client, String own) {
        String[] a = client.split("\\.");
        String[] b = own.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x > y ? 0 : i == Math.max(a.length, b.length) - 1 ? 2 : 3;
            }
        }
        return 1;
    }

    /**
     * 5020: b quick, S account, s passport, S password, i 2, S version, S channel, S platform,
     * S user agent, i width, i height, b action, b gateway. Quick (GameFlow.handleAction 0) sends
     * no name; the server makes one. -5020 (handleBattleInfo): b result, S message, S session key,
     * S account, s passport, S password, b bind step, then on success the server table and
     * S subtitle.
     */
    private void register(Session s, In in) {
        boolean quick = in.b() == 1;
        String name = in.str();
        int passport = in.s();
        String password = in.str();
        String error = null;
        if (quick) {
            do {
                name = "guest" + nextGuest++;
            } while (accounts.containsKey(name));
            password = String.valueOf(100000 + random.nextInt(900000));
        } else {
            error = checkAccountName(name);
            if (error == null) {
                error = checkPassword(password);
            }
        }
        Out out = new Out();
        if (error != null) {
            s.send(-5020, out.b(0).str(error).str("").str(name).s(passport).str(password).b(0));
            return;
        }
        Account account = new Account(name, password);
        accounts.put(name, account);
        issueKey(account);
        out.b(1).str("").str(account.sessionKey).str(name).s(passport).str(password).b(account.bindStep());
        writeServerTable(out, account);
        s.send(-5020, out.str(""));
    }

    /**
     * 5121: S account, S password, b passport, i 2, b platform, b action, S user id, S channel,
     * i width, S platform, i height, b gateway. -5121 (handleLoginResult): b result, S message,
     * S session key, b bind step, then on success the server table and S subtitle.
     */
    private void logIn(Session s, In in) {
        String name = in.str();
        String password = in.str();
        Account account = (Account) accounts.get(name);
        Out out = new Out();
        if (account == null || !account.password.equals(password)) {
            s.send(-5121, out.b(0).str("Wrong account name or password.").str("").b(0));
            return;
        }
        issueKey(account);
        out.b(1).str("").str(account.sessionKey).b(account.bindStep());
        writeServerTable(out, account);
        s.send(-5121, out.str(""));
    }

    /** 5023: S account, s passport, S current, i 2, S new. -6023 (handleNotice): b ok, S message, S. */
    private void changePassword(Session s, In in) {
        String name = in.str();
        in.s();
        String current = in.str();
        in.i();
        String fresh = in.str();
        Account account = (Account) accounts.get(name);
        String error = account == null || !account.password.equals(current)
                ? "Wrong account name or password." : checkPassword(fresh);
        if (error != null) {
            s.send(-6023, new Out().b(0).str(error).str(name));
            return;
        }
        account.password = fresh;
        s.send(-6023, new Out().b(1).str("The password is changed.").str(name));
    }

    /**
     * 5028: s passport, S account, S password, S phone, S full name, i occupation, S id number,
     * S contact, S gender (as text), S bind type ("1" phone, "2" details), S email. -5028
     * (handleSelection): b result, S message, b bind step (1: the details are still missing,
     * 2: all bound).
     */
    private void bind(Session s, In in) {
        in.s();
        Account account = (Account) accounts.get(in.str());
        String password = in.str();
        String phone = in.str();
        String fullName = in.str();
        int occupation = in.i();
        String idNumber = in.str();
        String contact = in.str();
        String gender = in.str();
        String type = in.str();
        String error = null;
        if (account == null || !account.password.equals(password)) {
            error = "Wrong account name or password.";
        } else if (type.equals("1")) {
            if (phone.length() != 11 || !digits(phone)) {
                error = "A phone number has 11 digits.";
            } else {
                account.phone = phone;
            }
        } else if (type.equals("2")) {
            int last = idNumber.length() - 1;
            if (blank(fullName) || blank(contact) || occupation < 1 || occupation > 3
                    || gender.equals("0") || !digits(gender)) {
                error = "Fill in every field.";
            } else if ((last != 14 && last != 17) || !digits(idNumber.substring(0, last))
                    || !(digits(idNumber.substring(last)) || Character.toUpperCase(idNumber.charAt(last)) == 'X')) {
                error = "The id number is not valid.";
            } else {
                account.detailsBound = true;
            }
        } else {
            error = "Unknown binding.";
        }
        if (error != null) {
            s.send(-5028, new Out().b(0).str(error).b(account == null ? 0 : account.bindStep()));
        } else {
            s.send(-5028, new Out().b(1).str("").b(account.bindStep()));
        }
    }

    /**
     * 5031 and 5026 (PacketHandler.writeSystemInfo): i 2, S session key, b gateway. The client
     * has no case for -5031; -5026 (handleStatusReply) is its server-list reply: b ok, S message,
     * then on success the server table.
     */
    private void refreshServers(Session s, In in) {
        in.i();
        Account account = accountBySessionKey(in.str());
        if (account == null) {
            s.send(-5026, new Out().b(0).str("The session has ended; log in again."));
            return;
        }
        Out out = new Out().b(1).str("");
        writeServerTable(out, account);
        s.send(-5026, out);
    }

    /**
     * The table PacketHandler.readUnitTable reads: s groups; per group S name, s n; per entry
     * S server id, S name, S, b status (above 0: open), S host, i port, B key. The key is what
     * the client sends ahead of its first socket packet; here it names the account.
     */
    private void writeServerTable(Out out, Account account) {
        int load = online.size();
        out.s(1).str("Stand-in").s(1);
        out.str("1").str("Stand-in server").str("").b(load < 50 ? 1 : load < 200 ? 2 : 3);
        out.str(gameHost).i(gamePort).block(account.key);
    }

    // ---- the socket: roles ----

    /**
     * 4999 (PacketHandler.writeLoginInfo): S device id, S user agent, b platform, S version.
     * -4999: b status, S message, the role list, s keep-alive seconds, b mask key. On status 1
     * the message becomes the records' version (GameFlow.lastState, then savedState); the
     * stand-in has no records newer than the client's, so it gives the client's own. Then -800
     * (PacketHandler.handleSetGroups), the records the download screen (state 63) fetches with
     * 202 before it goes on to the roles: S label, s n, n x (b kind (0: fetch), b type, s id,
     * b 1 (no question first)); here the race table the create-role screen reads, the unit
     * templates the map's units are drawn from and the talent trees' shapes.
     */
    private void listRoles(Session s, In in) {
        in.str();
        in.str();
        in.b();
        String version = in.str();
        if (s.account == null) {
            s.send(-4999, new Out().b(0).str("Unknown session key; log in again."));
            return;
        }
        Out out = new Out().b(1).str(version);
        writeRoles(out, s.account);
        s.send(-4999, out.s(KEEP_ALIVE_SECONDS).b(s.startSession(KEEP_ALIVE_SECONDS)));
        s.send(-800, new Out().str("").s(3).b(0).b(7).s(RACE_TABLE).b(1).b(0).b(7).s(UNIT_TABLE).b(1).b(0).b(7).s(TALENT_TABLE).b(1));
    }

    /** s n, n x (i id, S name, b race, b career, b level, b sex, b side, b may rename). */
    private void writeRoles(Out out, Account account) {
        out.s(account.roles.size());
        for (int i = 0; i < account.roles.size(); i++) {
            Role role = (Role) account.roles.elementAt(i);
            out.i(role.id).str(role.name).b(role.race).b(role.career).b(role.level).b(role.sex)
                    .b(role.race / 2).b(role.mayRename ? 1 : 0);
        }
    }

    /** -103 with status 1 rebuilds the client's role list, as -4999 does without its last two fields. */
    private void sendRoles(Session s, String message) {
        Out out = new Out().b(1).str(message);
        writeRoles(out, s.account);
        s.send(-103, out);
    }

    /**
     * 103: S name, b sex (GameFlow.subIndex), b race (selectedType), b side (modeIndex), b skin
     * (GameMenu.skinIndex). The class is not sent; the skin carries it as skinForClass(class)
     * plus a variant 0 or 1, so the class is skin / 2. After the new list, a notice (-2: s, b 0,
     * b, S text, shown 5 s): the create-role screen moves on to the role list (state 16) when a
     * dialog closes after the list came, and the client's own notice (text 251) is empty while
     * the string table is not shipped.
     */
    private void createRole(Session s, In in) {
        if (s.account == null) {
            return;
        }
        String name = in.str().trim();
        int sex = in.b();
        int race = in.b();
        int side = in.b();
        int skin = in.b();
        String error = checkRoleName(name);
        if (s.account.roles.size() >= MAX_ROLES) {
            error = "An account has at most " + MAX_ROLES + " roles.";
        } else if (sex < 0 || sex > 1 || race < 0 || race > 3 || race / 2 != side) {
            error = "This race, side or sex does not exist.";
        }
        if (error != null) {
            s.send(-103, new Out().b(0).str(error));
            return;
        }
        Role role = new Role(nextRoleId++, name, sex, race, skin < 0 ? 0 : Math.min(skin / 2, 3), startMap);
        roles.put(new Integer(role.id), role);
        s.account.roles.addElement(role);
        sendRoles(s, "");
        s.send(-2, new Out().s(0).b(0).b(0).str("The role " + name + " is made."));
    }

    /** 112: i role id, S account name (GameFlow.onRoleSelectScreen). No -112 case: -103 gives the new list. */
    private void deleteRole(Session s, In in) {
        Role role = ownRole(s, in.i());
        String accountName = in.str();
        if (role == null || !accountName.equals(s.account.name)) {
            s.send(-103, new Out().b(0).str("No such role on this account."));
            return;
        }
        s.account.roles.removeElement(role);
        roles.remove(new Integer(role.id));
        sendRoles(s, "");
    }

    /** 113 (GameFlow.sendNameRequest): i role id, S new name. -113: b ok, S text; then the list. */
    private void renameRole(Session s, In in) {
        Role role = ownRole(s, in.i());
        String name = in.str().trim();
        String error = role == null ? "No such role on this account."
                : !role.mayRename ? "This role has been renamed already." : checkRoleName(name);
        if (error == null) {
            role.name = name;
            role.mayRename = false;
        }
        s.send(-113, new Out().b(error == null ? 1 : 0).str(error == null ? "The role is now " + name + "." : error));
        if (s.account != null) {
            sendRoles(s, "");
        }
    }

    // ---- the socket: the world ----

    /**
     * 104: i role id, s x, s y (GameCanvas.spawnX/Y, the client's last place; 0 before any). The
     * place is taken when it is a free cell of the role's map. -104: b result, S message (blank on
     * success: any text raises notice 178, which ends the loading), then the player record.
     */
    private void enterWorld(Session s, In in) {
        Role role = ownRole(s, in.i());
        int x = in.s();
        int y = in.s();
        if (role == null) {
            s.send(-104, new Out().b(0).str("No such role on this account."));
            return;
        }
        if ((x != 0 || y != 0) && role.map.isFree(x, y)) {
            role.x = x;
            role.y = y;
        }
        s.role = role;
        s.account.inWorld = s;
        Out out = new Out().b(1).str("");
        writePlayer(out, role);
        s.send(-104, out);
    }

    /**
     * The record PathWalker.fromBytes reads: i id, S name, b level, b race, b class, S map key,
     * s x, s y, b heading, b mode, b speed, s x3 equipment, s sprite (argIndex: hero sheet
     * argIndex % 2, by sex), i x4, b, b, i hp, i max hp, i mp, i max mp, b level shown, b,
     * i, i, S, S title, i colour, S subtitle, i colour, b label style, u16 skills + records
     * (GameCanvas.textureData[1], GameMenu.insertSkill: s id, S name, S description, i cooldown
     * ms, i time left, i mana, b shares the global cooldown, b level), s effects + (b, s),
     * s weapon (GameUnit.waypoint: the look of the entry the role rides, lookOf), b muted, b server
     * flag, b alternative layout (MenuController.useAltLayout: the event's menu 2112, with 2113 and
     * 2114, in place of the social items): 1 while an event runs.
     * The third of the four ints is the role's money (PathWalker.actionParamW, as -400 sets it).
     */
    private void writePlayer(Out out, Role role) {
        out.i(role.id).str(role.name).b(role.level).b(role.race).b(role.career).str(role.map.key);
        out.s(role.x).s(role.y).b(role.heading).b(0).b(speedOf(role));
        out.s(0).s(0).s(0).s(role.sex);
        out.i(0).i(0).i(role.money).i(0).b(0).b(0);
        out.i(role.hp).i(role.maxHp()).i(role.mp).i(role.maxMp()).b(role.level).b(0);
        out.i(0).i(0).str("").str("").i(0).str("").i(0).b(0);
        out.s(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            out.s(SKILLS[i][0]).str(SKILL_NAMES[i]).str("").i(SKILLS[i][1]).i(0).i(SKILLS[i][2]).b(1).b(1);
        }
        out.s(0).s(lookOf(role)).b(0).b(0).b(eventRunning ? 1 : 0);
    }

    /**
     * 201: S map key (GameCanvas.currentMapKey, the one the player record gave). -201
     * (parseStartData): b mode 0 (plain), B block: b render mode 0, s layers, per layer
     * s sprites, sprite ids, b columns, b rows, B cells, B flip bits; then b columns, b rows,
     * B collision (0 free), b cell size, s npcs, s spawns, s items, B waypoint graph, b map
     * flag (1: the item entries may be used here).
     */
    private void sendMap(Session s, In in) {
        String key = in.str();
        GameMap map = (GameMap) maps.get(key);
        if (map == null) {
            s.send(-3, new Out().str("No map " + key + " on the stand-in server."));
            return;
        }
        Out block = new Out().b(0).s(1).s(1).s(map.tileSprite).b(map.columns).b(map.rows);
        block.block(new byte[map.columns * map.rows]).block(new byte[0]);
        block.b(map.columns).b(map.rows).block(map.collision).b(16).s(0).s(0).s(0).block(new byte[0]).b(1);
        s.send(-201, new Out().b(0).block(block.toBytes()));
    }

    /**
     * 202 (MenuScreen.buildResourceRequest): b type, s id. -202 (readUpdateEntries): b type,
     * s n, n x (s id, B data). Sprite types 1, 2, 4, 6 and 9 get a blank sprite, type 7 (a
     * server table, Display2.deserialize: u16 rows, per row u16 n and n shorts) the race table,
     * the unit templates and the talent trees; the stand-in holds no other resources, so any other request gets an
     * empty list.
     */
    private void sendResource(Session s, In in) {
        int type = in.b();
        int id = in.s();
        Out out = new Out().b(type);
        if (type == 1 || type == 2 || type == 4 || type == 6 || type == 9) {
            out.s(1).s(id).block(blankSprite());
        } else if (type == 7 && id == RACE_TABLE) {
            out.s(1).s(id).block(table(RACES));
        } else if (type == 7 && id == UNIT_TABLE) {
            out.s(1).s(id).block(table(TEMPLATES));
        } else if (type == 7 && id == TALENT_TABLE) {
            out.s(1).s(id).block(talentTable());
        } else {
            out.s(0);
        }
        s.send(-202, out);
    }

    /** A server table as Display2.deserialize reads it: u16 rows, per row u16 n and n shorts. */
    private static byte[] table(short[][] rows) {
        Out table = new Out().s(rows.length);
        for (int r = 0; r < rows.length; r++) {
            table.s(rows[r].length);
            for (int i = 0; i < rows[r].length; i++) {
                table.s(rows[r][i]);
            }
        }
        return table.toBytes();
    }

    /**
     * The smallest sprite Sprite.loadFromBytes takes whole (little-endian, version 1503, flags
     * 0): no modules, no frame modules, one frame of no modules with its 4-byte rectangle, one
     * animation frame (frame 0, time 1, x 0, y 0, flags 0), one animation of that frame. Drawn,
     * it shows nothing.
     */
    static byte[] blankSprite() {
        return new byte[] {
            (byte) 0xdf, 0x05, 0, 0, 0, 0,  // version 1503, flags
            0, 0,                          // modules
            0, 0,                          // frame modules
            1, 0, 0, 0, 0, 0, 0, 0, 0,     // frames: 1 (count 0, start 0, rectangle)
            1, 0, 0, 1, 0, 0, 0,           // animation frames: 1 (frame 0, time 1, x, y, flags)
            1, 0, 1, 0, 0                  // animations: 1 (1 frame from 0)
        };
    }

    /**
     * 203: no payload. -203 (readMapEnter), type 1 (in place): b 1, S message, S map key,
     * S map title (GameCanvas.mapActors, which loading stage 10 waits for), S, s map number,
     * s x, s y, s units (each a role, writeRoleUnit, or a monster or NPC, writeUnit), s buffs
     * (T[35]). The units are those on the map: its monsters and NPCs alive, the rival and the
     * roles of the other links on it; the others are then told of this role with -204.
     */
    private void enterMap(Session s) {
        Role role = s.role;
        if (role == null) {
            return;
        }
        Vector roles = rolesOnMap(role.map, s);
        Vector here = unitsOnMap(role.map);
        Out out = new Out().b(1).str("").str(role.map.key).str(role.map.title).str("")
                .s(role.map.number).s(role.x).s(role.y).s(roles.size() + here.size());
        for (int i = 0; i < roles.size(); i++) {
            writeRoleUnit(out, (Role) roles.elementAt(i));
        }
        for (int i = 0; i < here.size(); i++) {
            writeUnit(out, (Unit) here.elementAt(i));
        }
        s.send(-203, out.s(0));
        if (!s.onMap) {
            s.onMap = true;
            sendToMap(role.map, s, -204, writeRoleUnit(new Out(), role));
        }
    }

    /**
     * 500: s n, n x i unit id. -500 (readPlayerStats): s n, n x (i id, i hp, i max hp, i mp,
     * i max mp, i, b level shown, b, s effects), for the ids that name roles or units in the world.
     */
    private void sendStats(Session s, In in) {
        int count = in.s();
        Vector known = new Vector();
        Out out = new Out();
        for (int i = 0; i < count; i++) {
            Integer id = new Integer(in.i());
            Role role = (Role) roles.get(id);
            Unit unit = (Unit) units.get(id);
            if (known.contains(id) || role == null && unit == null) {
                continue;
            }
            known.addElement(id);
            if (role != null) {
                out.i(role.id).i(role.hp).i(role.maxHp()).i(role.mp).i(role.maxMp()).i(0).b(role.level).b(0).s(0);
            } else {
                out.i(unit.id).i(unit.hp).i(unit.maxHp).i(0).i(0).i(0).b(unit.level).b(0).s(0);
            }
        }
        s.send(-500, new Out().s(known.size()).raw(out.toBytes()));
    }

    /**
     * 503: no payload. -503 (applyTableUpdates): s tables, per table b 0 (make), b capacity,
     * b list (1: the bag, MenuScreen.activeList; 3: the equipment, GameMenu.menuItems), s items
     * (writeItems). The role's bag and its equipment.
     */
    private void sendBag(Session s) {
        if (s.role != null) {
            Out out = new Out().s(2);
            writeItems(out, 1, s.role.bag);
            writeItems(out, 3, s.role.equipment);
            s.send(-503, out);
        }
    }

    /**
     * What any move of an item into or out of a role's bag calls (shop, craft, mail, a quest's
     * reward): the role's link, if one plays it, gets its bag again (-503), so that the client's
     * bag list (MenuScreen.activeList) holds what the stand-in keeps. An attachment taken from a
     * mail needs none: the client asks 503 itself (MenuScreen2.applySelection, 340).
     */
    private void bagMoved(Role role) {
        Session s = sessionOf(role);
        if (s != null) {
            sendBag(s);
        }
    }

    /**
     * 200 (start), 216 (course), 213 (stop), Actor.writeMotion: s x, s y, b speed, b heading.
     * A place on a free cell is kept. A place off the map or on a blocked cell is refused with
     * -224 (i id, S map key, s x, s y), which puts the player back. No other unit watches, so
     * nothing is passed on.
     */
    private void move(Session s, In in) {
        Role role = s.role;
        if (role == null) {
            return;
        }
        int x = in.s();
        int y = in.s();
        in.b();
        int heading = in.b();
        if (!role.map.isFree(x, y)) {
            s.send(-224, new Out().i(role.id).str(role.map.key).s(role.x).s(role.y));
            return;
        }
        role.x = x;
        role.y = y;
        role.heading = heading;
    }

    /**
     * 4201 (MenuScreen2.sendStringPair, form 35): S, S. -4201 (handleSystemChat): b type, S text;
     * type 1 shows the text, type 2 opens form 35 again.
     */
    private void submitForm(Session s, In in) {
        String first = in.str();
        String second = in.str();
        if (s.role == null) {
            return;
        }
        if (blank(first) || blank(second)) {
            s.send(-4201, new Out().b(2).str(""));
            return;
        }
        s.role.forms.addElement(first + "\n" + second);
        s.send(-4201, new Out().b(1).str("Received."));
    }

    /**
     * 1801 (MenuScreen2.buildPacket): b channel, S text, s tags, tags x (S, b, b, b), S recipient
     * (channel 1, private), b action. -1801 (handleCheckVersion) to the sender: b 1 sent, or b 0
     * and S the reason. -1802 (handleShowMessage) to the listeners: i sender id, S sender,
     * b race, b channel, S text, s tags, tags x (S, b, b, b).
     */
    private void chat(Session s, In in) {
        if (s.role == null) {
            return;
        }
        int channel = in.b();
        String text = in.str();
        int tagCount = in.s();
        Out line = new Out().i(s.role.id).str(s.role.name).b(s.role.race).b(channel).str(text).s(tagCount);
        for (int i = 0; i < tagCount; i++) {
            line.str(in.str()).b(in.b()).b(in.b()).b(in.b());
        }
        String recipient = in.str();
        if (blank(text)) {
            s.send(-1801, new Out().b(0).str("The message is empty."));
            return;
        }
        s.role.said.addElement(channel + ":" + text);
        int heard = 0;
        for (int i = 0; i < online.size(); i++) {
            Session other = (Session) online.elementAt(i);
            if (other != s && other.role != null && (channel != 1 || other.role.name.equals(recipient))) {
                other.send(-1802, line.toBytes());
                heard++;
            }
        }
        boolean toRival = recipient.equals(rival.name) || recipient.equals(String.valueOf(rival.id));
        if (channel == 1 && heard == 0 && !toRival) {
            s.send(-1801, new Out().b(0).str(recipient + " is not online."));
            return;
        }
        s.send(-1801, new Out().b(1));
        if (channel == 1 && toRival) {
            answerWhisper(s, text);
        }
    }

    /**
     * 2801 (the help-and-billing form, MenuScreen3 state 9): no payload. -2801 (readSkillTable):
     * s n, n x (i category, b form type, S name, b, s k, k x (i item, S label)), the records of
     * GameCanvas.textureData[47] and [48]. A purchase (type 1) and a question category (type 0).
     */
    private void helpCategories(Session s) {
        if (s.role == null) {
            return;
        }
        Out out = new Out().s(2);
        out.i(1).b(1).str("Top-up").b(0).s(1).i(100).str("100 gold");
        out.i(2).b(0).str("Questions").b(0).s(1).i(1).str("Account");
        s.send(-2801, out);
    }

    /**
     * 2802 (MenuScreen3.saveChoice): i category, b form type, S first, S second, i item, b choice,
     * S third, i result. Type 1 (billing) is answered by -2804 (readConnectRequest): b 1, S, S sms
     * text, S sms number, which makes the client send that SMS; the order is kept, and nothing
     * here marks it paid. Type 0 (a question) by -2802 (readDialogMessage): b ok, S text. Category
     * 3001 is the client's report of a billing SMS (MenuScreen3.saveResult, its result 0 sent,
     * 1 refused, 2 failed), which the role keeps: no operator confirms a payment to the stand-in,
     * so it answers not paid.
     */
    private void helpForm(Session s, In in) {
        if (s.role == null) {
            return;
        }
        int category = in.i();
        int type = in.b();
        String first = in.str();
        String second = in.str();
        int item = in.i();
        int choice = in.b();
        String third = in.str();
        int result = in.i();
        if (category == 3001) {
            s.role.forms.addElement(category + ":" + result);
            s.send(-2802, new Out().b(0).str("No payment has been confirmed by the operator."));
        } else if (type == 1) {
            String code = category + "*" + item + "*" + s.role.id;
            orders.addElement(code);
            s.send(-2804, new Out().b(1).str("").str(code).str(SMS_NUMBER));
        } else if (blank(first) || blank(second) || (choice == 1 && blank(third))) {
            s.send(-2802, new Out().b(0).str("Fill in every field."));
        } else {
            s.role.forms.addElement(category + ":" + item + "\n" + first + "\n" + second + "\n" + third);
            s.send(-2802, new Out().b(1).str(""));
        }
    }

    // ---- the socket: units ----

    /**
     * A role as a unit (tag 0, GameCanvas.textureData[7], GameUnit.initialize type 0): b 0, i id,
     * S name, b level, b race, b career, b level shown, s x, s y, b team (0: not hostile), i hp,
     * i max hp, i mp, i max mp, s x3 equipment, s sprite (the hero sheet by sex), S, S title,
     * i colour, S subtitle, i colour, b label style, i followed id (0: none); then, as readMapEnter
     * and readScreenSwitch read after a tag-0 record, s effects and s weapon (lookOf).
     */
    private static Out writeRoleUnit(Out out, Role role) {
        out.b(0).i(role.id).str(role.name).b(role.level).b(role.race).b(role.career).b(role.level);
        out.s(role.x).s(role.y).b(0).i(role.hp).i(role.maxHp()).i(role.mp).i(role.maxMp());
        out.s(0).s(0).s(0).s(role.sex).str("").str("").i(0).str("").i(0).b(0).i(0);
        return out.s(0).s(lookOf(role));
    }

    /**
     * A monster or NPC (tag 1, GameCanvas.textureData[8], GameUnit.initialize type 1): b 1, i id,
     * S name, b level, b faction, s x, s y, b team (2: hostile, '*' takes it; else fire talks to
     * it), i hp, i max hp, i mp, i max mp, i template (a row of the unit table), b, b, b heading,
     * i followed id (0: none), s.
     */
    private static Out writeUnit(Out out, Unit unit) {
        out.b(1).i(unit.id).str(unit.name).b(unit.level).b(0).s(unit.x).s(unit.y).b(unit.team);
        out.i(unit.hp).i(unit.maxHp).i(0).i(0).i(unit.template).b(0).b(0).b(0).i(0);
        return out.s(0);
    }

    /** The roles shown on a map to the link s: the rival and the roles of the other links there. */
    private Vector rolesOnMap(GameMap map, Session s) {
        Vector found = new Vector();
        if (rival.map == map) {
            found.addElement(rival);
        }
        for (int i = 0; i < online.size(); i++) {
            Session other = (Session) online.elementAt(i);
            if (other != s && other.onMap && other.role.map == map && !found.contains(other.role)) {
                found.addElement(other.role);
            }
        }
        return found;
    }

    /** The monsters and NPCs alive on a map. */
    private Vector unitsOnMap(GameMap map) {
        Vector found = new Vector();
        for (Enumeration e = units.elements(); e.hasMoreElements();) {
            Unit unit = (Unit) e.nextElement();
            if (unit.map == map && unit.hp > 0) {
                found.addElement(unit);
            }
        }
        return found;
    }

    /** Sends a packet to every link whose role is on the map, but the one left out (may be null). */
    private void sendToMap(GameMap map, Session except, int id, Out out) {
        byte[] payload = out.toBytes();
        for (int i = 0; i < online.size(); i++) {
            Session other = (Session) online.elementAt(i);
            if (other != except && other.onMap && other.role.map == map) {
                other.send(id, payload);
            }
        }
    }

    /**
     * 300 (Actor.writeState, PathWalker.onMessage 30): i target id (-1: none), s skill, i x, i y,
     * b heading. -300 to the caster: b status, S message (shown when 0). A skill at a monster
     * alive within SKILL_RANGE of the caster costs its mana and takes its damage from the
     * monster's hit points; then, to every link on the map, -301 (PacketHandler case 301: i
     * attacker, i target, s effect: the skill) and -400 (applyCharacterStats: i unit, s 1, s 0
     * (hit points), i hit points, i change, shown as a floating number); to the caster -400 of
     * its mana (attribute 1); and when the hit points reach 0, -601 (i unit), its death, and the
     * monster comes back after RESPAWN_MS, and the caster's new level (gainLevel) goes to the map
     * as -400 attribute 9 (GameUnit.ownerId, the level shown); else Heavy blow stuns it (-302) for
     * STUN_MS. A cast at no target or at oneself is taken as is.
     */
    private void cast(Session s, In in) {
        Role role = s.role;
        if (role == null) {
            return;
        }
        int targetId = in.i();
        int skillId = in.s();
        role.x = in.i();
        role.y = in.i();
        role.heading = in.b();
        int[] skill = null;
        for (int i = 0; i < SKILLS.length; i++) {
            if (SKILLS[i][0] == skillId) {
                skill = SKILLS[i];
            }
        }
        Unit unit = (Unit) units.get(new Integer(targetId));
        String error = skill == null ? "You do not have this skill."
                : role.mp < skill[2] ? "Not enough mana."
                : targetId == -1 || targetId == role.id ? null
                : roles.containsKey(new Integer(targetId)) ? "You cannot attack another role here."
                : unit == null || unit.map != role.map || unit.hp <= 0 ? "The target is not here."
                : unit.team != 2 ? "You cannot attack " + unit.name + "."
                : Math.abs(unit.x - role.x) > SKILL_RANGE || Math.abs(unit.y - role.y) > SKILL_RANGE ? "The target is too far."
                : null;
        if (error != null) {
            s.send(-300, new Out().b(0).str(error));
            return;
        }
        s.send(-300, new Out().b(1).str(""));
        if (skill[2] > 0) {
            role.mp -= skill[2];
            s.send(-400, new Out().i(role.id).s(1).s(1).i(role.mp).i(-skill[2]));
        }
        if (unit == null) {
            return;
        }
        int damage = Math.min(unit.hp, skill[3]);
        unit.hp -= damage;
        sendToMap(unit.map, null, -301, new Out().i(role.id).i(unit.id).s(skillId));
        sendToMap(unit.map, null, -400, new Out().i(unit.id).s(1).s(0).i(unit.hp).i(-damage));
        if (unit.hp == 0) {
            sendToMap(unit.map, null, -601, new Out().i(unit.id));
            later(RESPAWN_MS, unit, 0);
            slain(role, unit);
            gainLevel(role);
            sendToMap(role.map, null, -400, new Out().i(role.id).s(1).s(9).i(role.level).i(0));
        } else if (skillId == STUN_SKILL && !unit.stunned) {
            unit.stunned = true;
            sendToMap(unit.map, null, -302, writeStun(new Out().i(unit.id).b(0).i(0)));
            later(STUN_MS, unit, 1);
        }
    }

    /**
     * The stun's row, a buff as -302 (PacketHandler case 302: i unit, b action 0 add / 1 remove,
     * i slot, then GameCanvas.textureData[2]) carries it: i buff id, S name, S description, b,
     * i, s, i time left ms, b.
     */
    private static Out writeStun(Out out) {
        return out.i(STUN_BUFF).str("Stunned").str("").b(0).i(0).s(0).i(STUN_MS).b(0);
    }

    /** After ms, what = 0: the dead unit comes back (respawn); 1: its stun ends (-302 remove). */
    private void later(long ms, final Unit unit, final int what) {
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (StandInWorld.this) {
                    if (what == 0) {
                        respawn(unit);
                    } else if (unit.stunned) {
                        unit.stunned = false;
                        sendToMap(unit.map, null, -302, writeStun(new Out().i(unit.id).b(1).i(0)));
                    }
                }
            }
        }, ms);
    }

    /**
     * 1102 (the target popup's info item 336 on a role, MenuScreen2.actOnTarget; GameMenu
     * .loadMessage): i role id. -1102 (handleNetworkConfig, which opens state 27 on that role):
     * i role id, b (GameMenu.savedIndex, as the player record's byte after the charges), s items
     * equipped, each S key, b slot, b kind and its record (as -503 writes them): the role's
     * equipment. An unknown role is answered as a unit is, by -1103.
     */
    private void roleInfo(Session s, In in) {
        int id = in.i();
        Role role = (Role) roles.get(new Integer(id));
        if (role == null) {
            s.send(-1103, new Out().b(0).str("No such role in the world."));
            return;
        }
        Out out = new Out().i(role.id).b(0).s(count(role.equipment));
        for (int slot = 0; slot < role.equipment.length; slot++) {
            Item item = role.equipment[slot];
            if (item != null) {
                out.str(item.key).b(slot).b(item.kind);
                item.writeRecord(out);
            }
        }
        s.send(-1102, out);
    }

    /**
     * 1103 (item 336 on a target that is no role): i unit id. -1103 (handleCancelNotice): b, S
     * text, shown as a message: the unit's name, level and hit points.
     */
    private void unitInfo(Session s, In in) {
        Unit unit = (Unit) units.get(new Integer(in.i()));
        if (unit == null) {
            s.send(-1103, new Out().b(0).str("The target is not here."));
            return;
        }
        s.send(-1103, new Out().b(1).str(unit.name + ", level " + unit.level + ", " + unit.hp + "/" + unit.maxHp));
    }

    /**
     * A dead monster is back: -206 (i id) removes the dead one with its tombstone, -204
     * (readScreenSwitch: the unit's record) shows it again at full hit points.
     */
    private void respawn(Unit unit) {
        unit.hp = unit.maxHp;
        unit.stunned = false;
        sendToMap(unit.map, null, -206, new Out().i(unit.id));
        sendToMap(unit.map, null, -204, writeUnit(new Out(), unit));
    }

    // ---- the socket: the profile and the bag ----

    /**
     * 1101 (GameMenu.resetMode on the profile, state 26; GameMenu.updateState on the equipment
     * screen, state 27; again after each -501 there): S role name. -1101
     * (PacketHandler.handleMenuItems): s n, n x (b type, S, S), the rows of the profile: type 0
     * the first text alone, 1 "first/second", 2 "first-second", 3 "first%". Row 1 is a flag the
     * client shows as text 244 ("0") or 245. Here: level, flag 0, hp, mp, the items in the bag.
     */
    private void sendProfile(Session s, In in) {
        Role role = roleNamed(in.str());
        if (s.role == null || role == null) {
            return;
        }
        Out out = new Out().s(5);
        out.b(0).str(String.valueOf(role.level)).str("");
        out.b(0).str("0").str("");
        out.b(1).str(String.valueOf(role.hp)).str(String.valueOf(role.maxHp()));
        out.b(1).str(String.valueOf(role.mp)).str(String.valueOf(role.maxMp()));
        out.b(1).str(String.valueOf(count(role.bag))).str(String.valueOf(BAG_SIZE));
        s.send(-1101, out);
    }

    /**
     * 1401 (GameMenu.resetMode, the profile's tab 65): i role id. -1401
     * (PacketHandler.handleBinaryRecords): s n, n x textureData[4] (i id, S name, i value, i max,
     * b rank 0..6, b icon), the bars tab 65 draws five at a time (so five at least): here the
     * role's hp, mp, level, bag and equipment.
     */
    private void sendProfileBars(Session s, In in) {
        Role role = (Role) roles.get(new Integer(in.i()));
        if (s.role == null || role == null) {
            return;
        }
        Out out = new Out().s(5);
        out.i(1).str("HP").i(role.hp).i(role.maxHp()).b(0).b(0);
        out.i(2).str("MP").i(role.mp).i(role.maxMp()).b(0).b(0);
        out.i(3).str("Level").i(role.level).i(MAX_LEVEL).b(0).b(0);
        out.i(4).str("Bag").i(count(role.bag)).i(BAG_SIZE).b(0).b(0);
        out.i(5).str("Equipment").i(count(role.equipment)).i(EQUIPMENT_SLOTS).b(0).b(0);
        s.send(-1401, out);
    }

    /**
     * 504 (MenuScreen.encodeStringWithByte, key 6 or popup 44/50 on the equipment screen): b place
     * (1 the bag, 3 the equipment), i owner id, S item key. -504 (kept whole in
     * MenuScreen.pendingData, read by MenuScreen.readPending): s n, n x (i colour, S line).
     */
    private void sendItemDetail(Session s, In in) {
        int place = in.b();
        Role owner = (Role) roles.get(new Integer(in.i()));
        String key = in.str();
        Item item = owner == null ? null : find(place == 3 ? owner.equipment : owner.bag, key);
        if (s.role == null || item == null) {
            return;
        }
        Out out = new Out().s(2).i(-1).str(item.name);
        out.i(-1).str(item.kind == 1 ? "Count " + item.count : "Equipment slot " + (item.slot + 1));
        s.send(-504, out);
    }

    /**
     * 505 (MenuScreen.handleCommandInput after popup 43 or 48 use, 49 equip, 46 drop on a bag
     * item, 42 unequip on an equipped one, and the question that follows; GameMenu.useQuickItem
     * with action 1): b action, i slot, b count. -505 (PacketHandler.applyDeltaUpdates): b lists
     * (1: lists follow), S message, then s n, n x (b list, s k, k x (S key, b count, b slot)),
     * count 0 emptying the slot. A potion used gives back up to POTION_HP hit points: -400 to the
     * map (applyCharacterStats: i role id, s 1, s 0 (hit points), i hit points, i the points
     * given, shown as "+n" over the role). Equipping and unequipping are then told by -501: b 1,
     * S, i role id, S icon (blank: unequipped), S, b equipment slot, b bag slot, s look (GameUnit.equipment),
     * b values[3] of the equipped record.
     */
    private void itemAction(Session s, In in) {
        Role role = s.role;
        if (role == null) {
            return;
        }
        int action = in.b();
        int slot = in.i();
        boolean equipped = action == 42;
        Item[] list = equipped ? role.equipment : role.bag;
        Item item = slot >= 0 && slot < list.length ? list[slot] : null;
        if (item == null) {
            s.send(-505, new Out().b(0).str("There is no item there."));
        } else if (action == 1 || action == 43 || action == 48) {
            if (item.kind != 1) {
                s.send(-505, new Out().b(0).str(item.name + " cannot be used."));
                return;
            }
            item.count--;
            if (item.count == 0) {
                role.bag[slot] = null;
            }
            s.send(-505, new Out().b(1).str(item.name + " used.").s(1).b(1).s(1).str(item.key).b(item.count).b(slot));
            if (item.key.startsWith("potion")) {
                int given = Math.min(POTION_HP, role.maxHp() - role.hp);
                role.hp += given;
                sendToMap(role.map, null, -400, new Out().i(role.id).s(1).s(0).i(role.hp).i(given));
            }
        } else if (action == 46) {
            role.bag[slot] = null;
            s.send(-505, new Out().b(1).str(item.name + " dropped.").s(1).b(1).s(1).str(item.key).b(0).b(slot));
        } else if (action == 49) {
            if (item.kind == 1) {
                s.send(-505, new Out().b(0).str(item.name + " cannot be equipped."));
                return;
            }
            role.bag[slot] = role.equipment[item.slot];
            role.equipment[item.slot] = item;
            s.send(-505, new Out().b(0).str(item.name + " equipped."));
            s.send(-501, new Out().b(1).str("").i(role.id).str(item.key).str("").b(item.slot).b(slot).s(item.look).b(0));
        } else if (action == 42) {
            int row = freeSlot(role.bag);
            if (row < 0) {
                s.send(-505, new Out().b(0).str("The bag is full."));
                return;
            }
            role.bag[row] = item;
            role.equipment[slot] = null;
            s.send(-505, new Out().b(0).str(item.name + " taken off."));
            s.send(-501, new Out().b(1).str("").i(role.id).str("").str("").b(slot).b(row).s(0).b(0));
        } else {
            s.send(-505, new Out().b(0).str("Unknown item action " + action + "."));
        }
    }

    /** The hit points a potion gives back, up to the role's most. */
    static final int POTION_HP = 30;

    /** -503's table: b 0 (make), b capacity, b list, s n, n x (S key, b count, b slot, b kind, record). */
    private static void writeItems(Out out, int list, Item[] items) {
        out.b(0).b(items.length).b(list).s(count(items));
        for (int slot = 0; slot < items.length; slot++) {
            Item item = items[slot];
            if (item != null) {
                out.str(item.key).b(item.count).b(slot).b(item.kind);
                item.writeRecord(out);
            }
        }
    }

    private static Item find(Item[] items, String key) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].key.equals(key)) {
                return items[i];
            }
        }
        return null;
    }

    private static int freeSlot(Item[] items) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private static int count(Item[] items) {
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                n++;
            }
        }
        return n;
    }

    /** The keys of the items in the role's bag (null where empty) and in its equipment, for the tests. */
    synchronized String[][] itemsOf(String name) {
        Role role = roleNamed(name);
        String[][] keys = {new String[BAG_SIZE], new String[EQUIPMENT_SLOTS]};
        for (int list = 0; list < 2; list++) {
            Item[] items = list == 0 ? role.bag : role.equipment;
            for (int i = 0; i < items.length; i++) {
                keys[list][i] = items[i] == null ? null : items[i].key + "*" + items[i].count;
            }
        }
        return keys;
    }

    // ---- the socket: NPCs, the shop, crafting, the store, the stats table and quests ----

    /** The goods the stand-in knows: id, name, price in hundredths (MapScreen.formatAmount). */
    static final int ORE = 5001, INGOT = 5002, SWORD = 5101, STEEL_SWORD = 5102, HERB = 5201, CAP = 5202;
    private static final Object[][] GOODS = {
        {new Integer(ORE), "Iron ore", new Integer(20)},
        {new Integer(INGOT), "Steel ingot", new Integer(150)},
        {new Integer(SWORD), "Iron sword", new Integer(300)},
        {new Integer(STEEL_SWORD), "Steel sword", new Integer(900)},
        {new Integer(HERB), "Healing herb", new Integer(50)},
        {new Integer(CAP), "Leather cap", new Integer(120)},
    };

    /** The crafts (the tabs of the craft list, GameMenu.listEntries) and the stats table's rows. */
    private static final String[] CRAFTS = {"Smithing", "Tailoring"};

    /** Points a craft needs per level; each item crafted gives 10. */
    private static final int CRAFT_POINTS = 100;

    /** Recipes: id, tab, result, then (ingredient, count) pairs. */
    private static final int[][] RECIPES = {
        {7001, 0, SWORD, ORE, 2},
        {7002, 0, STEEL_SWORD, INGOT, 1, ORE, 1},
        {7003, 1, CAP, HERB, 1},
    };

    static String goodsName(int item) {
        for (int i = 0; i < GOODS.length; i++) {
            if (((Integer) GOODS[i][0]).intValue() == item) {
                return (String) GOODS[i][1];
            }
        }
        return "?";
    }

    static int goodsPrice(int item) {
        for (int i = 0; i < GOODS.length; i++) {
            if (((Integer) GOODS[i][0]).intValue() == item) {
                return ((Integer) GOODS[i][2]).intValue();
            }
        }
        return 0;
    }

    private static int[] recipe(int id) {
        for (int i = 0; i < RECIPES.length; i++) {
            if (RECIPES[i][0] == id) {
                return RECIPES[i];
            }
        }
        return null;
    }

    /**
     * 911 (item 639): no payload. -911 (handleDisplayTable): s n, n x (S name, b level, s points,
     * s points to the next level), GameCanvas.textureData[36]; the role's craft proficiency.
     */
    private void statsTable(Session s) {
        Role role = s.role;
        if (role == null) {
            return;
        }
        Out out = new Out().s(CRAFTS.length);
        for (int i = 0; i < CRAFTS.length; i++) {
            out.str(CRAFTS[i]).b(1 + role.craftPoints[i] / CRAFT_POINTS).s(role.craftPoints[i] % CRAFT_POINTS).s(CRAFT_POINTS);
        }
        s.send(-911, out);
    }

    /**
     * 909 (item 638, GameMenu.currentMode 0): no payload. -909 (handleMenuLayout): s tabs, per tab
     * b tab, s groups, per group S name, s n, n x (i recipe id, S name). The recipes by craft.
     */
    private void craftList(Session s) {
        if (s.role == null) {
            return;
        }
        Out out = new Out().s(CRAFTS.length);
        for (int tab = 0; tab < CRAFTS.length; tab++) {
            out.b(tab).s(1).str(CRAFTS[tab]).s(recipeCount(tab));
            writeRecipes(out, tab);
        }
        s.send(-909, out);
    }

    /**
     * 1901 (item 488, GameMenu.modeSpecial): no payload. -1901 (handleListLayout): s tabs, per tab
     * S name, s n, n x (i recipe id, S name). The same recipes, one tab per craft.
     */
    private void specialCraftList(Session s) {
        if (s.role == null) {
            return;
        }
        Out out = new Out().s(CRAFTS.length);
        for (int tab = 0; tab < CRAFTS.length; tab++) {
            out.str(CRAFTS[tab]).s(recipeCount(tab));
            writeRecipes(out, tab);
        }
        s.send(-1901, out);
    }

    private static int recipeCount(int tab) {
        int n = 0;
        for (int i = 0; i < RECIPES.length; i++) {
            if (RECIPES[i][1] == tab) {
                n++;
            }
        }
        return n;
    }

    private static void writeRecipes(Out out, int tab) {
        for (int i = 0; i < RECIPES.length; i++) {
            if (RECIPES[i][1] == tab) {
                out.i(RECIPES[i][0]).str(goodsName(RECIPES[i][2]));
            }
        }
    }

    /**
     * 906 (GameMenu.sendSlotUpdate): i recipe id, b mode. -906 (handleGridState): i recipe id,
     * b mode, i result item, b, b, b, b success %, s n, n x (i item, b quality, b icon, s held,
     * s needed), s 0 (textureData[37] rows), s n + 1, the result then each ingredient as b kind
     * and its record (kind 1: textureData[11]). The held counts come from the role's bag.
     */
    private void craftRecipe(Session s, In in) {
        Role role = s.role;
        int[] recipe = recipe(in.i());
        int mode = in.b();
        if (role == null || recipe == null) {
            return;
        }
        int n = (recipe.length - 3) / 2;
        Out out = new Out().i(recipe[0]).b(mode).i(recipe[2]).b(0).b(0).b(0).b(100).s(n);
        for (int i = 0; i < n; i++) {
            int item = recipe[3 + i * 2];
            out.i(item).b(0).b(0).s(held(role, item)).s(recipe[4 + i * 2]);
        }
        out.s(0).s(n + 1);
        writeItemRecord(out, recipe[2]);
        for (int i = 0; i < n; i++) {
            writeItemRecord(out, recipe[3 + i * 2]);
        }
        s.send(-906, out);
    }

    /** b kind 1, then textureData[11]: i id, S name, b, b, i, i, i, b, S, S, b quality, b, i. */
    private static void writeItemRecord(Out out, int item) {
        out.b(1).i(item).str(goodsName(item)).b(0).b(0).i(0).i(0).i(0).b(0).str("").str("").b(0).b(0).i(0);
    }

    /**
     * 907 (GameMenu.updateCraftScreen): i recipe id, b mode, b 1. Takes the ingredients from the
     * bag and puts the result in it; the craft gains 10 points. -907 (handleStatusUpdate): b action
     * (the craft's tab, 4 in mode 1), b result, b 0 (the held counts fall by the needed ones),
     * S message, then on success s 0 seconds, b quality, b level, S the item's name.
     */
    private void craft(Session s, In in) {
        Role role = s.role;
        int[] recipe = recipe(in.i());
        int mode = in.b();
        if (role == null || recipe == null) {
            return;
        }
        int action = mode == 1 ? 4 : recipe[1];
        for (int i = 3; i < recipe.length; i += 2) {
            if (held(role, recipe[i]) < recipe[i + 1]) {
                s.send(-907, new Out().b(action).b(0).b(1).str("Not enough " + goodsName(recipe[i]) + "."));
                return;
            }
        }
        for (int i = 3; i < recipe.length; i += 2) {
            give(role, recipe[i], -recipe[i + 1]);
        }
        give(role, recipe[2], 1);
        role.craftPoints[recipe[1]] += 10;
        s.send(-907, new Out().b(action).b(1).b(0).str("").s(0).b(0).b(1).str(goodsName(recipe[2])));
        bagMoved(role);
    }

    /** The quest the stand-in's NPC offers: slay the monster, for money and a healing herb. */
    static final int QUEST = 8001;
    private static final String QUEST_NAME = "Slime hunt";
    private static final int QUEST_MONEY = 500;

    /** A role's quest states (Role.quests): accepted, its condition met, rewarded. */
    static final int ACCEPTED = 1, DONE = 2, REWARDED = 3;

    /** The shop's stock, item id to count, shared by every role. */
    private final Hashtable stock = new Hashtable();

    {
        stock.put(new Integer(HERB), new Integer(5));
        stock.put(new Integer(CAP), new Integer(1));
    }

    /**
     * 607 (PathWalker.applyEquipment, the player next to a friendly unit it holds as its target):
     * S the NPC's id. An NPC on the role's map is answered; anything else gets no reply. -607
     * (handleResetRecords): S text, s n, n x (b kind, s row id, S label, S param, S confirm),
     * textureData[59]. The NPC's rows: buy each good in stock (901, param the item id), its
     * quest (703, param "status=N;quest=id", N the icon: 1 offered, 2 to claim, 3 under way)
     * unless rewarded, the store (2110, param the store's header), the quest board (1614) while
     * the quest is not taken, a farewell (-1, a hint) and, to a role past level 1 in no guild, the
     * guild's founding row (foundingRow).
     */
    private void talk(Session s, In in) {
        Unit npc;
        try {
            npc = (Unit) units.get(new Integer(in.str()));
        } catch (NumberFormatException e) {
            npc = null;
        }
        Role role = s.role;
        if (role == null || npc == null || npc.team == 2 || npc.map != role.map) {
            return;
        }
        Vector rows = new Vector();
        for (int i = 0; i < GOODS.length; i++) {
            Integer item = (Integer) GOODS[i][0];
            if (stock.containsKey(item)) {
                rows.addElement(new Object[] {new Integer(901), "Buy " + GOODS[i][1], item.toString()});
            }
        }
        int quest = questState(role);
        if (quest != REWARDED) {
            int icon = quest == 0 ? 1 : quest == DONE ? 2 : 3;
            rows.addElement(new Object[] {new Integer(703), QUEST_NAME, "status=" + icon + ";quest=" + QUEST});
        }
        rows.addElement(new Object[] {new Integer(2110), "Store", "Stand-in store"});
        if (quest == 0) {
            rows.addElement(new Object[] {new Integer(1614), "Quest board", "board"});
        }
        rows.addElement(new Object[] {new Integer(-1), "Farewell", "Safe travels."});
        if (role.guild == null && role.level > 1) {
            rows.addElement(foundingRow());
        }
        Out out = new Out().str(npc.name + ": welcome, " + role.name + ".").s(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            out.b(0).s(((Integer) row[0]).intValue()).str((String) row[1]).str((String) row[2]).str("");
        }
        s.send(-607, out);
    }

    // -- the shop --

    private int stockOf(int item) {
        Integer count = (Integer) stock.get(new Integer(item));
        return count == null ? 0 : count.intValue();
    }

    /** The shop's offer of one good: i item (0: none), S name, b in stock, i price. */
    private Out writeOffer(Out out, int item) {
        if (!stock.containsKey(new Integer(item))) {
            return out.i(0).str("").b(0).i(0);
        }
        return out.i(item).str(goodsName(item)).b(stockOf(item)).i(goodsPrice(item));
    }

    /**
     * 901 (an NPC row): S param, the good's id. -901 (handleSetConnection): b tab (0, the bag's
     * tab that the right key asks with 903), then the offer, which opens state 42.
     */
    private void shop(Session s, In in) {
        String param = in.str();
        if (s.role == null) {
            return;
        }
        int item;
        try {
            item = Integer.parseInt(param);
        } catch (NumberFormatException e) {
            item = 0;
        }
        s.send(-901, writeOffer(new Out().b(0), item));
    }

    /**
     * 902 (GameMenu.updateShopScreen, after confirm 622): i item. Takes the price from the role's
     * money and puts one in its bag. -902 (handleNotifyStatus): b 1, S message, the offer again;
     * or b 0 and S why not (sold out, not enough money).
     */
    private void buy(Session s, In in) {
        int item = in.i();
        Role role = s.role;
        if (role == null) {
            return;
        }
        int price = goodsPrice(item);
        if (stockOf(item) <= 0) {
            s.send(-902, new Out().b(0).str("Sold out."));
        } else if (role.money < price) {
            s.send(-902, new Out().b(0).str("Not enough money."));
        } else if (held(role, item) == 0 && freeSlot(role.bag) < 0) {
            s.send(-902, new Out().b(0).str("The bag is full."));
        } else {
            role.money -= price;
            give(role, item, 1);
            stock.put(new Integer(item), new Integer(stockOf(item) - 1));
            s.send(-902, writeOffer(new Out().b(1).str("Bought " + goodsName(item) + "; money left " + role.money + "."), item));
            bagMoved(role);
        }
    }

    /**
     * 903 (MenuScreen.sendModeCommand): b tab. -903 (handleSetRanking): s categories, per
     * category S name, s n, n x (i bag slot, S name, i price paid, s count, b 0: may be sold),
     * textureData[25]; the role's bag, which opens state 43.
     */
    private void sellList(Session s, In in) {
        in.b();
        Role role = s.role;
        if (role == null) {
            return;
        }
        Out out = new Out().s(1).str("Bag").s(count(role.bag));
        for (int slot = 0; slot < role.bag.length; slot++) {
            Item item = role.bag[slot];
            if (item != null) {
                out.i(slot).str(item.name).i(sellPrice(item)).s(item.count).b(0);
            }
        }
        s.send(-903, out);
    }

    /** Half a good's price; 10 for any other item. */
    private static int sellPrice(Item item) {
        try {
            return goodsPrice(Integer.parseInt(item.key)) / 2;
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    /**
     * 904 (GameMenu.updateShopList): i bag slot, the row's first field. Sells one for half its
     * price, then the bag again (-503). -904 (handleSetPosition): b 1 (the client asks 903 again),
     * b tab 0, S message; or b 0, b 0, S why not.
     */
    private void sell(Session s, In in) {
        int slot = in.i();
        Role role = s.role;
        if (role == null) {
            return;
        }
        Item item = slot >= 0 && slot < role.bag.length ? role.bag[slot] : null;
        if (item == null) {
            s.send(-904, new Out().b(0).b(0).str("That is not in the bag."));
            return;
        }
        if (--item.count == 0) {
            role.bag[slot] = null;
        }
        role.money += sellPrice(item);
        s.send(-904, new Out().b(1).b(0).str("Sold " + item.name + "; money " + role.money + "."));
        bagMoved(role);
    }

    // -- the store --

    /**
     * 2503 (MenuScreen.encodeStringWithByte: NPC row 2110, item 382): i owner id, b mode. The
     * owner's bag and the store's goods (-503 lists 1 and 5), then -2503 (initSlotTable): b 1
     * (open), S the store's name, S keyword, S price line (the owner's money); it opens state 56.
     */
    private void store(Session s, In in) {
        int owner = in.i();
        in.b();
        Role role = (Role) roles.get(new Integer(owner));
        if (s.role == null || role == null) {
            return;
        }
        sendStore(s, role);
        Store store = role.store;
        s.send(-2503, new Out().b(1).str(store.name == null ? role.name : store.name).str(store.keyword)
                .str(String.valueOf(role.money)));
    }

    /**
     * -503 (applyTableUpdates) with the owner's bag (list 1) and the store's goods (list 5), each
     * good's record followed by its two prices (PacketHandler.readRecord): i in unit 348, i in
     * hundredths (350 and 351).
     */
    private void sendStore(Session s, Role role) {
        Out out = new Out().s(2);
        writeItems(out, 1, role.bag);
        Store store = role.store;
        out.b(0).b(Store.SIZE).b(5).s(count(store.goods));
        for (int slot = 0; slot < Store.SIZE; slot++) {
            Item item = store.goods[slot];
            if (item != null) {
                out.str(item.key).b(item.count).b(slot).b(item.kind);
                item.writeRecord(out);
                out.i(store.prices[slot][0]).i(store.prices[slot][1] * 100 + store.prices[slot][2]);
            }
        }
        s.send(-503, out);
    }

    /**
     * 2103 (form 12 in one's own store, MenuScreen.buildSearchPacket): S name, S keyword. The
     * store keeps them. -2103 (restoreSlots): b 0, S message (a b 1 would have the client fall
     * back to the name and keyword it had).
     */
    private void nameStore(Session s, In in) {
        String name = in.str();
        String keyword = in.str();
        if (s.role == null) {
            return;
        }
        s.role.store.name = name;
        s.role.store.keyword = keyword;
        s.send(-2103, new Out().b(0).str("The store is named " + name + "."));
    }

    /**
     * 2106 (form 13 on a bag item, MenuScreen.encodeKey): S item key, i price in unit 348, i in
     * 350, i in 351. The stack leaves the bag for the store's first free slot at that price.
     * -2106 (restoreSlots): b 0, S message; then the bag and the goods again (sendStore).
     */
    private void putUp(Session s, In in) {
        String key = in.str();
        int[] price = {in.i(), in.i(), in.i()};
        Role role = s.role;
        if (role == null) {
            return;
        }
        Item item = find(role.bag, key);
        int slot = freeSlot(role.store.goods);
        if (item == null) {
            s.send(-2106, new Out().b(0).str("That is not in the bag."));
        } else if (slot < 0) {
            s.send(-2106, new Out().b(0).str("The store is full."));
        } else {
            takeFromBag(role, key, item.count);
            role.store.goods[slot] = item;
            role.store.prices[slot] = price;
            s.send(-2106, new Out().b(0).str(item.name + " is up for sale."));
            sendStore(s, role);
        }
    }

    // -- quests --

    static int questState(Role role) {
        Integer state = (Integer) role.quests.get(new Integer(QUEST));
        return state == null ? 0 : state.intValue();
    }

    /**
     * 703 (the NPC's quest row): S param, "status=N;quest=id", the quest asked. -703 (handleReadCounters, state
     * 40): the quest as 702 gives it, type 1 (offered: fire accepts, 704), 3 (under way) or 2
     * (met: fire claims, 705).
     */
    private void offerQuest(Session s, In in) {
        if (in.str().indexOf("quest=" + QUEST) >= 0 && s.role != null) {
            s.send(-703, writeQuest(new Out(), s.role));
        }
    }

    /**
     * 1614 (the NPC's quest board row): S param. -1614 (handleLoadScene, state 73): S text, s n,
     * n x textureData[51] (i quest id, S name, b icon); the quests the role has not taken.
     */
    private void questBoard(Session s, In in) {
        in.str();
        Role role = s.role;
        if (role == null) {
            return;
        }
        boolean open = questState(role) == 0;
        Out out = new Out().str("Work on offer.").s(open ? 1 : 0);
        if (open) {
            out.i(QUEST).str(QUEST_NAME).b(1);
        }
        s.send(-1614, out);
    }

    /**
     * 1615 (state 73, a row picked): i quest id. -1615 (handleSetTables, state 74): the quest as
     * textureData[52] (b type 1: offered, S name, i id, S title, S footer), s 1 condition,
     * textureData[53] (b, S its target, S label, i done, i needed), s 2 rewards (textureData[30])
     * and s 0 to choose (textureData[31]).
     */
    private void boardQuest(Session s, In in) {
        Role role = s.role;
        if (in.i() != QUEST || role == null) {
            return;
        }
        Out out = new Out().b(1).str(QUEST_NAME).i(QUEST).str(QUEST_NAME).str("Reward on return.");
        out.s(1).b(0).str(MONSTER_NAME).str(MONSTER_NAME + " slain").i(0).i(1);
        out.s(2).i(0).str("Money").i(QUEST_MONEY).b(-1).b(0).b(0);
        out.i(HERB).str(goodsName(HERB)).i(1).b(-1).b(0).b(0);
        s.send(-1615, out.s(0));
    }

    /**
     * 1616 (state 74, fire and, with rewards to choose, confirm 1467): i quest id, i reward
     * chosen. The quest is taken; the client reads no -1616, so a notice (-2) says so.
     */
    private void takeBoardQuest(Session s, In in) {
        int quest = in.i();
        in.i();
        Role role = s.role;
        if (role == null || quest != QUEST || questState(role) != 0) {
            return;
        }
        role.quests.put(new Integer(QUEST), new Integer(ACCEPTED));
        s.send(-2, new Out().s(0).b(0).b(0).str(QUEST_NAME + " taken."));
    }

    /** 702 (quest log, action 44): i quest id. -702: the quest, which opens state 39. */
    private void questDetail(Session s, In in) {
        if (in.i() == QUEST && s.role != null) {
            s.send(-702, writeQuest(new Out(), s.role));
        }
    }

    /**
     * The quest: textureData[28] (b type, S name, i id, S title, S footer, b, s, S the place
     * the header's route goes to, S text, b 1: its condition rows lead a route), s 1 condition,
     * textureData[29] (b, S its target, S label, s done, s needed), s 2 rewards, textureData[30]
     * (i item, S name, i amount, b icon -1, b quality, b), s 0 rewards to choose (textureData[31]).
     */
    private Out writeQuest(Out out, Role role) {
        int state = questState(role);
        int type = state == 0 ? 1 : state == ACCEPTED ? 3 : 2;
        out.b(type).str(QUEST_NAME).i(QUEST).str(QUEST_NAME).str("Reward on return.").b(0).s(0)
                .str(MONSTER_NAME).str("The slime by the field's edge worries the village. Slay it.").b(1);
        out.s(1).b(0).str(MONSTER_NAME).str(MONSTER_NAME + " slain").s(state >= DONE ? 1 : 0).s(1);
        out.s(2).i(0).str("Money").i(QUEST_MONEY).b(-1).b(0).b(0);
        out.i(HERB).str(goodsName(HERB)).i(1).b(-1).b(0).b(0);
        return out.s(0);
    }

    /** 704 (ItemDetailScreen, state 40, type 1): b mode, i quest id, S name. -704: i id, b 1. */
    private void acceptQuest(Session s, In in) {
        in.b();
        int quest = in.i();
        Role role = s.role;
        if (role == null || quest != QUEST || questState(role) != 0) {
            return;
        }
        role.quests.put(new Integer(QUEST), new Integer(ACCEPTED));
        s.send(-704, new Out().i(QUEST).b(1));
    }

    /**
     * 705 (ItemDetailScreen, state 40, type 2): i quest id, i reward chosen (0: none). Pays the
     * rewards once the condition is met; the client reads no -705, so a notice (-2: s 0, b 0,
     * b 0, S text) says what came of it.
     */
    private void claimQuest(Session s, In in) {
        int quest = in.i();
        in.i();
        Role role = s.role;
        if (role == null || quest != QUEST) {
            return;
        }
        if (questState(role) != DONE) {
            s.send(-2, new Out().s(0).b(0).b(0).str("The quest is not done yet."));
            return;
        }
        role.quests.put(new Integer(QUEST), new Integer(REWARDED));
        role.money += QUEST_MONEY;
        give(role, HERB, 1);
        s.send(-2, new Out().s(0).b(0).b(0).str(QUEST_NAME + " done: " + QUEST_MONEY + " money and a " + goodsName(HERB) + "."));
        bagMoved(role);
    }

    /**
     * 701 (the quest log, MenuScreen2.direction): b tab. -701 (handleSetupQueues): s groups, per
     * group S name, s n, n x (i id, S name, b state: 2 shows text 98). Tab 0 holds the quests
     * taken and not yet rewarded, tab 1 those rewarded, tab 2 none.
     */
    private void questLog(Session s, In in) {
        int tab = in.b();
        Role role = s.role;
        if (role == null) {
            return;
        }
        int state = questState(role);
        boolean shown = tab == 0 ? state == ACCEPTED || state == DONE : tab == 1 && state == REWARDED;
        Out out = new Out().s(shown ? 1 : 0);
        if (shown) {
            out.str(role.map.title).s(1).i(QUEST).str(QUEST_NAME).b(state == DONE ? 2 : 1);
        }
        s.send(-701, out);
    }

    /** 706 (the quest log, action 102 after confirm 103): i quest id. The quest is dropped; no reply. */
    private void abandonQuest(Session s, In in) {
        int quest = in.i();
        Role role = s.role;
        if (role != null && quest == QUEST && questState(role) != REWARDED) {
            role.quests.remove(new Integer(QUEST));
        }
    }

    /**
     * 222 (quest log actions 116/117, the detail's rows; MapScreen.writeRecord): b kind, S name,
     * b mode, i quest id. Kind 1 names a place, kind 2 the quest whose target to find. -222
     * (readStatsUpdate): b 1, S, s n, n x (s x, s y), the route the player then walks; or b 0 and
     * S why not.
     */
    private void route(Session s, In in) {
        int kind = in.b();
        String name = in.str();
        in.b();
        int quest = in.i();
        Role role = s.role;
        if (role == null) {
            return;
        }
        int[] place = (kind == 2 && quest == QUEST) || MONSTER_NAME.equals(name) ? questTarget(role) : null;
        if (place == null) {
            s.send(-222, new Out().b(0).str("No route is known."));
            return;
        }
        s.send(-222, new Out().b(1).str("").s(1).s(place[0]).s(place[1]));
    }

    private static final String MONSTER_NAME = "Slime";

    /** Where the quest's route ends: beside the monster, on the role's map. */
    private int[] questTarget(Role role) {
        for (Enumeration e = units.elements(); e.hasMoreElements();) {
            Unit unit = (Unit) e.nextElement();
            if (unit.name.equals(MONSTER_NAME) && unit.map == role.map) {
                return new int[] {unit.x - 20, unit.y};
            }
        }
        return null;
    }

    /** The monster slain by the role (cast): the quest taken to slay it has its condition met. */
    private void slain(Role role, Unit unit) {
        if (unit.name.equals(MONSTER_NAME) && questState(role) == ACCEPTED) {
            role.quests.put(new Integer(QUEST), new Integer(DONE));
        }
    }

    /** The role of that name, for the tests to read what the stand-in keeps; null if none. */
    synchronized Role role(String name) {
        return roleNamed(name);
    }

    /** How many of the good (GOODS) the role's bag holds: its items keyed by the good's id. */
    static int held(Role role, int item) {
        int slot = find(role.bag, item);
        return slot < 0 ? 0 : role.bag[slot].count;
    }

    private static int find(Item[] items, int item) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null && items[slot].key.equals(String.valueOf(item))) {
                return slot;
            }
        }
        return -1;
    }

    /** Adds count (or takes, when negative) of the good to the role's bag, in a free slot if new. */
    static void give(Role role, int item, int count) {
        int slot = find(role.bag, item);
        if (slot < 0) {
            slot = freeSlot(role.bag);
            role.bag[slot] = new Item(String.valueOf(item), goodsName(item), 1, 0, 0);
        }
        role.bag[slot].count += count;
        if (role.bag[slot].count <= 0) {
            role.bag[slot] = null;
        }
    }

    // ---- the socket: mail, friends and the team ----

    /** Days a mail is kept, as -1004 gives it (drawn on the open mail, MenuScreen2.handlePhase). */
    static final int MAIL_DAYS = 30;

    /** Members a team holds at most. */
    static final int TEAM_SIZE = 5;

    private final Vector mails = new Vector();
    private int nextMailId = 1;

    /**
     * 1002 (MenuScreen2.sendAction): S recipient, i recipient id (0: by name), S body, S attached
     * item (its bag label), b amount, b mode (0 none, 1 money, 2 cash on delivery), i, i, i (the
     * money of modes 1 and 2). -1002 (handleCloseDialog): b result, S message. The attached item
     * leaves the sender's bag with the mail (bagMoved).
     */
    private void sendMail(Session s, In in) {
        String name = in.str();
        int id = in.i();
        String body = in.str();
        String label = in.str();
        int amount = in.b();
        int mode = in.b();
        int[] money = {in.i(), in.i(), in.i()};
        if (s.role == null) {
            return;
        }
        Role to = id > 0 ? (Role) roles.get(new Integer(id)) : roleNamed(name);
        String error = null;
        Item item = null;
        if (to == null) {
            error = "There is no role named " + name + ".";
        } else if (to == s.role) {
            error = "A mail goes to another role.";
        } else if (blank(body) && amount <= 0 && mode == 0) {
            error = "The mail is empty.";
        } else if (mode == 1 && (money[0] > 0 || money[1] > 0 || money[2] > 0)) {
            error = "Not enough money.";
        } else if (amount > 0 && (item = takeFromBag(s.role, label, amount)) == null) {
            error = "The item is not in the bag.";
        }
        if (error != null) {
            s.send(-1002, new Out().b(0).str(error));
            return;
        }
        mails.addElement(new Mail(nextMailId++, s.role, to, body, item, mode, money));
        s.send(-1002, new Out().b(1).str("The mail to " + to.name + " is sent."));
        if (item != null) {
            bagMoved(s.role);
        }
    }

    /**
     * 1003: b tab (1 inbox, 2 outbox). -1003 (handleInventoryRefresh): b tab, s n, n x
     * (textureData[21]: i mail id, i other role's id, S its name, S date, b attachment (1 an
     * item, 2 cash on delivery), b read (2: read, drawn grey)).
     */
    private void listMail(Session s, In in) {
        int tab = in.b();
        if (s.role == null) {
            return;
        }
        Vector box = mailbox(s.role, tab);
        Out out = new Out().b(tab).s(box.size());
        for (int i = 0; i < box.size(); i++) {
            Mail mail = (Mail) box.elementAt(i);
            Role other = tab == 2 ? mail.to : mail.from;
            out.i(mail.id).i(other.id).str(other.name).str(mail.date)
                    .b(mail.item == null ? 0 : mail.mode == 2 ? 2 : 1).b(mail.read ? 2 : 1);
        }
        s.send(-1003, out);
    }

    /**
     * 1004: i mail id. -1004 (handleSlotMap, textureData[22]): i id, i sender id, S sender, b days
     * kept, S body, i, S item label, b quality, S item name, b icon, b amount, b mode, i, i, i
     * (money), b. Opening a mail marks it read.
     */
    private void openMail(Session s, In in) {
        Mail mail = ownMail(s, in.i());
        if (mail == null) {
            return;
        }
        if (mail.to == s.role) {
            mail.read = true;
        }
        Out out = new Out().i(mail.id).i(mail.from.id).str(mail.from.name).b(MAIL_DAYS).str(mail.body).i(0);
        writeAttachment(out, mail);
        out.b(mail.mode).i(mail.money[0]).i(mail.money[1]).i(mail.money[2]).b(0);
        s.send(-1004, out);
    }

    /**
     * 1005: b kind (1 take the attachment: item 340, in mode 2 after question 340; 2 take the
     * money of mode 1: item 341), i mail id. -1005 (handleCloseDialog): b result, S message. The
     * item moves into the recipient's bag; the client then asks for its bag (503). In mode 2 (cash
     * on delivery) the recipient pays the price first: the hundredths (form 5's second and third
     * fields, MenuScreen2.menuCodeBuffer[14]) move from its money to the sender's; the roles keep
     * no money of the first field's kind ([12]).
     */
    private void takeAttachment(Session s, In in) {
        int kind = in.b();
        Mail mail = ownMail(s, in.i());
        if (mail == null) {
            return;
        }
        String error = null;
        if (mail.to != s.role) {
            error = "Only the recipient takes the attachment.";
        } else if (kind == 2) {
            error = "The mail holds no money.";
        } else if (mail.item == null) {
            error = "The mail holds no item.";
        } else if (mail.mode == 2 && (mail.money[0] > 0 || mail.money[1] > 0 || s.role.money < mail.money[2])) {
            error = "Not enough money.";
        } else if (!putInBag(s.role, mail.item)) {
            error = "The bag is full.";
        }
        if (error != null) {
            s.send(-1005, new Out().b(0).str(error));
            return;
        }
        mail.item = null;
        if (mail.mode == 2) {
            s.role.money -= mail.money[2];
            mail.from.money += mail.money[2];
            mail.mode = 0;
            s.send(-1005, new Out().b(1).str("Paid " + mail.money[2] + " to " + mail.from.name + "; the item is in the bag."));
            return;
        }
        s.send(-1005, new Out().b(1).str("The item is in the bag."));
    }

    /**
     * 1001: b kind (1 delete, 2 return to the sender), i mail id. -1001 (handleCloseDialog): b
     * result, S message. A mail is kept while the other box still shows it.
     */
    private void deleteMail(Session s, In in) {
        int kind = in.b();
        Mail mail = ownMail(s, in.i());
        if (mail == null) {
            s.send(-1001, new Out().b(0).str("There is no such mail."));
            return;
        }
        if (kind == 2) {
            if (mail.to != s.role) {
                s.send(-1001, new Out().b(0).str("Only the recipient returns a mail."));
                return;
            }
            Role sender = mail.from;
            mail.from = mail.to;
            mail.to = sender;
            mail.read = false;
            // Back in the sender's inbox; the one who returns it keeps no copy.
            mail.deletedByRecipient = false;
            mail.deletedBySender = true;
            s.send(-1001, new Out().b(1).str("The mail goes back to " + sender.name + "."));
            return;
        }
        dropMail(s.role, mail);
        s.send(-1001, new Out().b(1).str("The mail is deleted."));
    }

    /** 1006: b tab (1 inbox, 2 outbox). -1006 (handleCloseDialog): b result, S message. */
    private void deleteAllMail(Session s, In in) {
        int tab = in.b();
        if (s.role == null) {
            return;
        }
        Vector box = mailbox(s.role, tab);
        for (int i = 0; i < box.size(); i++) {
            dropMail(s.role, (Mail) box.elementAt(i));
        }
        s.send(-1006, new Out().b(1).str(box.size() + " mails are deleted."));
    }

    /** The mails of a tab: 1 those the role received, 2 those it sent, oldest first. */
    private Vector mailbox(Role role, int tab) {
        Vector box = new Vector();
        for (int i = 0; i < mails.size(); i++) {
            Mail mail = (Mail) mails.elementAt(i);
            if (tab == 1 ? mail.to == role && !mail.deletedByRecipient : tab == 2 && mail.from == role && !mail.deletedBySender) {
                box.addElement(mail);
            }
        }
        return box;
    }

    private Mail ownMail(Session s, int id) {
        for (int i = 0; s.role != null && i < mails.size(); i++) {
            Mail mail = (Mail) mails.elementAt(i);
            if (mail.id == id && (mail.to == s.role && !mail.deletedByRecipient || mail.from == s.role && !mail.deletedBySender)) {
                return mail;
            }
        }
        return null;
    }

    private void dropMail(Role role, Mail mail) {
        if (mail.to == role) {
            mail.deletedByRecipient = true;
        }
        if (mail.from == role) {
            mail.deletedBySender = true;
        }
        if (mail.deletedByRecipient && mail.deletedBySender) {
            mails.removeElement(mail);
        }
    }

    /**
     * 1203 (MenuScreen2.sendMode): b list (1 friends, 2 blacklist). -1203 (handleItemList): b
     * list, s n, n x (textureData[23]: i id, S name, b race, b career, b level, b online, i map
     * number, b sex).
     */
    private void listFriends(Session s, In in) {
        int list = in.b();
        if (s.role == null) {
            return;
        }
        Vector names = list == 2 ? s.role.blacklist : s.role.friends;
        Out out = new Out().b(list).s(names.size());
        for (int i = 0; i < names.size(); i++) {
            Role role = (Role) names.elementAt(i);
            out.i(role.id).str(role.name).b(role.race).b(role.career).b(role.level).b(isOnline(role) ? 1 : 0)
                    .i(role.map.number).b(role.sex);
        }
        s.send(-1203, out);
    }

    /**
     * 1201 (MenuScreen2.sendCommand): b list (1 friends, 2 blacklist), i id (-1: by name), S name,
     * b. -1201 (handleServerMessage): b result, S message. A role is on one of the two lists at
     * most.
     */
    private void addFriend(Session s, In in) {
        int list = in.b();
        int id = in.i();
        String name = in.str();
        if (s.role == null) {
            return;
        }
        Role role = id > 0 ? (Role) roles.get(new Integer(id)) : roleNamed(name.trim());
        Vector names = list == 2 ? s.role.blacklist : s.role.friends;
        String error = role == null ? "There is no role named " + name + "."
                : role == s.role ? "That is your own role."
                : list != 1 && list != 2 ? "There is no such list."
                : names.contains(role) ? role.name + " is on the list already." : null;
        if (error != null) {
            s.send(-1201, new Out().b(0).str(error));
            return;
        }
        s.role.friends.removeElement(role);
        s.role.blacklist.removeElement(role);
        names.addElement(role);
        s.send(-1201, new Out().b(1).str(role.name + " is added."));
    }

    /** 1202 (MenuScreen2.sendSelection): b list, i id. -1202 (handleServerMessage): b result, S message. */
    private void removeFriend(Session s, In in) {
        int list = in.b();
        Role role = (Role) roles.get(new Integer(in.i()));
        if (s.role == null) {
            return;
        }
        Vector names = list == 2 ? s.role.blacklist : s.role.friends;
        if (role == null || !names.removeElement(role)) {
            s.send(-1202, new Out().b(0).str("The role is not on the list."));
            return;
        }
        s.send(-1202, new Out().b(1).str(role.name + " is removed."));
    }

    /**
     * 1301 (MenuScreen2.writeInt): i role id. The client has no case for -1301: the stand-in
     * answers for the invited role, which accepts when it is online and in no team. Each member
     * then gets -1302 (handleRejoin: S the new member's name), on which the client asks for the
     * list (1300). A refusal is a notice (-2).
     */
    private void invite(Session s, In in) {
        Role role = (Role) roles.get(new Integer(in.i()));
        Role leader = s.role;
        if (leader == null) {
            return;
        }
        Team team = leader.team;
        String error = role == null || !isOnline(role) ? "The role is not online."
                : role == leader ? "You lead your own team."
                : role.team != null ? role.name + " is in a team already."
                : team != null && team.members.elementAt(0) != leader ? "Only the leader invites."
                : team != null && team.members.size() >= TEAM_SIZE ? "The team is full." : null;
        if (error != null) {
            s.send(-2, new Out().s(0).b(0).b(0).str(error));
            return;
        }
        if (team == null) {
            team = new Team();
            team.members.addElement(leader);
            leader.team = team;
        }
        team.members.addElement(role);
        role.team = team;
        sendToTeam(team, -1302, new Out().str(role.name));
    }

    /**
     * 1300: no payload (also every 300 s while the team is not empty). -1300
     * (handleItemRowsReset): s n, n x (textureData[24]: i id, S name, b race, b career, i hp,
     * i max hp, i mp, i max mp, b level, b online), the leader first.
     */
    private void sendTeam(Session s) {
        if (s.role != null) {
            s.send(-1300, teamRows(s.role.team));
        }
    }

    /**
     * 1303 (MenuScreen2.sendCodeValue): b kind (0 the leader puts a member out, 1 leave), i id.
     * -1303 (handleLoginState: b kind, S name) to every member and to the one who goes, whose
     * client clears its list. A team left with one member ends (-1305); a larger one gets its new
     * list (-1300).
     */
    private void leaveTeam(Session s, In in) {
        int kind = in.b();
        Role role = (Role) roles.get(new Integer(in.i()));
        Team team = s.role == null ? null : s.role.team;
        if (team == null || role == null || role.team != team
                || (kind == 0 ? team.members.elementAt(0) != s.role || role == s.role : role != s.role)) {
            if (s.role != null) {
                s.send(-2, new Out().s(0).b(0).b(0).str("This cannot be done in this team."));
            }
            return;
        }
        Out gone = new Out().b(kind).str(role.name);
        sendToTeam(team, -1303, gone);
        team.members.removeElement(role);
        role.team = null;
        if (team.members.size() < 2) {
            endTeam(team);
        } else {
            sendToTeam(team, -1300, teamRows(team));
        }
    }

    /** 1308: i id (the member chosen). The leader ends the team: -1305 (resetGameView) to every member. */
    private void disbandTeam(Session s, In in) {
        in.i();
        Team team = s.role == null ? null : s.role.team;
        if (team == null || team.members.elementAt(0) != s.role) {
            if (s.role != null) {
                s.send(-2, new Out().s(0).b(0).b(0).str("Only the leader ends the team."));
            }
            return;
        }
        endTeam(team);
    }

    private void endTeam(Team team) {
        sendToTeam(team, -1305, new Out());
        for (int i = 0; i < team.members.size(); i++) {
            ((Role) team.members.elementAt(i)).team = null;
        }
        team.members.removeAllElements();
    }

    private Out teamRows(Team team) {
        int count = team == null ? 0 : team.members.size();
        Out out = new Out().s(count);
        for (int i = 0; i < count; i++) {
            Role role = (Role) team.members.elementAt(i);
            out.i(role.id).str(role.name).b(role.race).b(role.career).i(role.hp).i(role.maxHp()).i(role.mp)
                    .i(role.maxMp()).b(role.level).b(isOnline(role) ? 1 : 0);
        }
        return out;
    }

    private void sendToTeam(Team team, int id, Out out) {
        for (int i = 0; i < team.members.size(); i++) {
            Session member = sessionOf((Role) team.members.elementAt(i));
            if (member != null) {
                member.send(id, out.toBytes());
            }
        }
    }

    private Session sessionOf(Role role) {
        for (int i = 0; i < online.size(); i++) {
            Session s = (Session) online.elementAt(i);
            if (s.role == role) {
                return s;
            }
        }
        return null;
    }

    /** The rival is always online; a player's role while a link plays it. */
    private boolean isOnline(Role role) {
        return role == rival || sessionOf(role) != null;
    }

    /**
     * 1703 (tab 1383, MenuScreen2.sendPing2): b page, b rows. -1703 (handleRecordsC,
     * textureData[41]): S, S guild name, b page, b pages, s n, n x (i id, S name, b online,
     * b level, b rank it would take (4), b career, S declaration): the roles that applied (1704).
     */
    private void guildApplicants(Session s, In in) {
        int pageAsked = in.b();
        int rows = in.b();
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null) {
            return;
        }
        int[] at = page(pageAsked, guild.applicants.size(), rows);
        Out out = new Out().str("").str(guild.name).b(at[0]).b(at[1]).s(at[3]);
        for (int i = at[2]; i < at[2] + at[3]; i++) {
            Role applicant = (Role) guild.applicants.elementAt(i);
            out.i(applicant.id).str(applicant.name).b(isOnline(applicant) ? 1 : 0).b(applicant.level).b(4)
                    .b(applicant.career).str(applicant.guildText);
        }
        s.send(-1703, out);
    }

    /**
     * 1720 (tab 1381, and on closing -1723's message): payload not read. -1720 (handleRecordsD,
     * textureData[43]): S, s n, n x (b id, S name, b level, i money given, i money needed (drawn
     * as a pair), S, S this level, S the next level, i). The guild's one building, the hall.
     */
    private void guildBuildings(Session s) {
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild != null) {
            s.send(-1720, new Out().str("").s(1).b(1).str("Hall").b(guild.hallLevel).i(guild.hallMoney)
                    .i(guild.hallNeeds()).str("").str(guild.titles.length + " ranks")
                    .str(guild.hallMoney + " of " + guild.hallNeeds()).i(0));
        }
    }

    /**
     * 1708 (tab 1382): payload not read. -1708 (handleFormData, textureData[42]): S name,
     * S leader, i members, S, i level, S, b x4, i x3, S, S (a text marks the guild's own
     * label, 115), S notice (MenuScreen2.buildSummary).
     */
    private void guildSummary(Session s) {
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null) {
            return;
        }
        s.send(-1708, new Out().str(guild.name).str(((Role) guild.members.elementAt(0)).name)
                .i(guild.members.size()).str("").i(1).str("").b(0).b(0).b(0).b(0).i(0).i(0).i(0)
                .str("").str("").str(guild.declaration));
    }

    /**
     * 1713 (MenuScreen2.sendByteString): b what, S text (lower case). What 0 (item 1422, form
     * 11): the leader sets the guild's notice. What 2 (item 1390, form 29, labelled 1390 as form
     * 10's declaration to a guild is): a member's own declaration, which its row in the members
     * tab shows as its detail. -1713 (handleRequestWithMessage): b ok, S message.
     */
    private void guildText(Session s, In in) {
        int what = in.b();
        String text = in.str();
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null) {
            return;
        }
        if (what == 0 && s.role.rank == 0) {
            guild.declaration = text;
            s.send(-1713, new Out().b(1).str("The notice of " + guild.name + " is now: " + text));
        } else if (what == 2) {
            s.role.guildText = text;
            s.send(-1713, new Out().b(1).str(s.role.name + " declares: " + text));
        } else {
            s.send(-1713, new Out().b(0).str("Only the leader changes the notice."));
        }
    }

    /**
     * 1709 (item 392 on a chat line or a nearby player, MenuScreen2.writeInt): i role id. A role
     * online in no guild joins the inviter's at the lowest rank. -1709
     * (handleRequestWithMessage): b ok, S message.
     */
    private void guildInvite(Session s, In in) {
        Role role = (Role) roles.get(new Integer(in.i()));
        if (s.role != null && s.role.guild != null) {
            invite(s, role);
        }
    }

    private void invite(Session s, Role role) {
        Guild guild = s.role.guild;
        String error = role == null || !isOnline(role) ? "No such role online."
                : role.guild != null ? role.name + " is in the guild " + role.guild.name + "."
                : guild.members.size() >= Guild.MOST_MEMBERS ? guild.name + " is full." : null;
        if (error != null) {
            s.send(-1709, new Out().b(0).str(error));
            return;
        }
        join(guild, role, 4);
        s.send(-1709, new Out().b(1).str(role.name + " joins " + guild.name + "."));
    }

    /**
     * The guild of that name for the tests: its members ("name:rank", and ":declaration" when
     * the member made one), its applicants ("name?"), "disbanding" when so marked, and its
     * notice last.
     */
    synchronized Vector guildOf(String name) {
        Guild guild = guildNamed(name);
        if (guild == null) {
            return null;
        }
        Vector found = new Vector();
        for (int i = 0; i < guild.members.size(); i++) {
            Role member = (Role) guild.members.elementAt(i);
            found.addElement(member.name + ":" + member.rank + (member.guildText.length() > 0 ? ":" + member.guildText : ""));
        }
        for (int i = 0; i < guild.applicants.size(); i++) {
            found.addElement(((Role) guild.applicants.elementAt(i)).name + "?");
        }
        if (guild.disbanding) {
            found.addElement("disbanding");
        }
        found.addElement(guild.declaration);
        return found;
    }

    /**
     * The attachment's fields in -1004: S item key (504 asks for its detail by it), b colour,
     * S item name, b icon, b amount (the item record's values[10], [1], [2]).
     */
    private void writeAttachment(Out out, Mail mail) {
        Item item = mail.item;
        if (item == null) {
            out.str("").b(0).str("").b(0).b(0);
        } else {
            out.str(item.key).b(item.kind == 1 ? 0 : 2).str(item.name).b(0).b(item.count);
        }
    }

    /** Takes the stack of that key and count out of the role's bag; null when it is not there. */
    private Item takeFromBag(Role role, String key, int amount) {
        for (int slot = 0; slot < role.bag.length; slot++) {
            Item item = role.bag[slot];
            if (item != null && item.key.equals(key) && item.count == amount) {
                role.bag[slot] = null;
                return item;
            }
        }
        return null;
    }

    /** Puts an item into the first free row of the role's bag; false when the bag is full. */
    private boolean putInBag(Role role, Item item) {
        int slot = freeSlot(role.bag);
        if (slot < 0) {
            return false;
        }
        role.bag[slot] = item;
        return true;
    }

    /** The mails a role keeps (sent or received, not deleted), as the test reads them: "from>to:body:item". */
    synchronized Vector mailsOf(String name) {
        Vector found = new Vector();
        for (int i = 0; i < mails.size(); i++) {
            Mail mail = (Mail) mails.elementAt(i);
            if (mail.from.name.equals(name) && !mail.deletedBySender || mail.to.name.equals(name) && !mail.deletedByRecipient) {
                found.addElement(mail.from.name + ">" + mail.to.name + ":" + mail.body + ":" + (mail.item == null ? "" : "item"));
            }
        }
        return found;
    }

    /** The money a role keeps, in hundredths; for the tests. */
    synchronized int moneyOf(String name) {
        return roleNamed(name).money;
    }

    /** The names on a role's friend list (1) or blacklist (2), as the test reads them. */
    synchronized Vector friendsOf(String name, int list) {
        Vector found = new Vector();
        Role role = roleNamed(name);
        Vector names = list == 2 ? role.blacklist : role.friends;
        for (int i = 0; i < names.size(); i++) {
            found.addElement(((Role) names.elementAt(i)).name);
        }
        return found;
    }

    /** The names in the team of a role, the leader first (none when it is in no team). */
    synchronized Vector teamOf(String name) {
        Vector found = new Vector();
        Role role = roleNamed(name);
        for (int i = 0; role.team != null && i < role.team.members.size(); i++) {
            found.addElement(((Role) role.team.members.elementAt(i)).name);
        }
        return found;
    }

    /** A mail: the sender and the recipient each keep it until each has deleted it. */
    static final class Mail {
        final int id;
        Role from;
        Role to;
        final String body;
        Item item;
        int mode;
        final int[] money;
        final String date;
        boolean read;
        boolean deletedBySender;
        boolean deletedByRecipient;

        Mail(int id, Role from, Role to, String body, Item item, int mode, int[] money) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.body = body;
            this.item = item;
            this.mode = mode;
            this.money = money;
            java.util.Calendar now = java.util.Calendar.getInstance();
            date = (now.get(java.util.Calendar.MONTH) + 1) + "-" + now.get(java.util.Calendar.DAY_OF_MONTH);
        }
    }

    /** A team: its members, the leader first. */
    static final class Team {
        final Vector members = new Vector();
    }

    // ---- the socket: skills and talents ----

    /** The server table (resource type 7) of the talent trees' shapes, GameMenu.gridTables. */
    private static final int TALENT_TABLE = 6;

    /**
     * Per talent tree (the client shows the pair 0 and 1), its grid of 5 columns row by row: 0 an
     * empty cell, -1 a link (shape 0, up and down), else the id of the talent there. The talents
     * of a tree come in this order in -304, as the client fills its talent cells in turn.
     */
    private static final int[][] TALENT_TREES = {
        {101, 0, 102, 0, 0, -1, 0, 0, 0, 0, 103, 0, 0, 0, 0},
        {201, 0, 202, 0, 0},
    };

    /** Per talent: id, the levels it has, its icon. */
    private static final int[][] TALENTS = {{101, 3, 1}, {102, 2, 2}, {103, 1, 3}, {201, 2, 4}, {202, 1, 5}};

    /** The talent trees as the server table (type 7) GameCanvas.loadTableData reads: per tree, its cells of 8 values. */
    private static byte[] talentTable() {
        Out table = new Out().s(TALENT_TREES.length);
        for (int t = 0; t < TALENT_TREES.length; t++) {
            table.s(TALENT_TREES[t].length * 8);
            for (int c = 0; c < TALENT_TREES[t].length; c++) {
                int cell = TALENT_TREES[t][c];
                int[] talent = talent(cell);
                table.s(cell == 0 ? 0 : cell < 0 ? 2 : 1).s(cell > 0 ? cell : 0).s(0).s(0).s(0).s(0).s(0).s(talent == null ? 0 : talent[2]);
            }
        }
        return table.toBytes();
    }

    private static int[] talent(int id) {
        for (int i = 0; i < TALENTS.length; i++) {
            if (TALENTS[i][0] == id) {
                return TALENTS[i];
            }
        }
        return null;
    }

    /** The tree a talent grows in, or -1. */
    private static int treeOf(int id) {
        for (int t = 0; t < TALENT_TREES.length; t++) {
            for (int c = 0; c < TALENT_TREES[t].length; c++) {
                if (id > 0 && TALENT_TREES[t][c] == id) {
                    return t;
                }
            }
        }
        return -1;
    }

    /** 304 (GameMenu.updateTalentScreen): b tree (pair * 2 + side). -304: the tree, as sendTalents writes it. */
    private void talentTree(Session s, In in) {
        if (s.role != null) {
            sendTalents(s, in.b(), "");
        }
    }

    /**
     * 303 (GameMenu.updateTalentScreen): s talent id. A talent below its top level is learned one
     * level more for one of the role's talent points; -304 then gives its tree anew, or the refusal.
     */
    private void learnTalent(Session s, In in) {
        Role role = s.role;
        if (role == null) {
            return;
        }
        int id = in.s();
        int[] talent = talent(id);
        if (talent == null || role.talentPoints <= 0 || role.talentLevel(id) >= talent[1]) {
            sendTalents(s, treeOf(id), talent == null ? "No such talent." : role.talentPoints <= 0
                    ? "No talent points left." : "This talent is at its top level.");
            return;
        }
        role.talents.put(new Integer(id), new Integer(role.talentLevel(id) + 1));
        role.talentPoints--;
        sendTalents(s, treeOf(id), "");
    }

    /**
     * -304 (PacketHandler.readStateBlock): b tree, b ok, S message (shown when not ok); when ok,
     * s talent points left, s levels learned in the tree, s levels the tree has, s n, n x
     * T[3] (s id, S name, S description, b top level, b level, b 1 if it may be learned now).
     */
    private void sendTalents(Session s, int tree, String refusal) {
        Role role = s.role;
        if (tree < 0 || tree >= TALENT_TREES.length || refusal.length() > 0) {
            s.send(-304, new Out().b(tree).b(0).str(tree < 0 || tree >= TALENT_TREES.length ? "No such talent tree." : refusal));
            return;
        }
        Out cells = new Out();
        int learned = 0;
        int levels = 0;
        int count = 0;
        for (int c = 0; c < TALENT_TREES[tree].length; c++) {
            int[] talent = TALENT_TREES[tree][c] > 0 ? talent(TALENT_TREES[tree][c]) : null;
            if (talent != null) {
                int level = role.talentLevel(talent[0]);
                learned += level;
                levels += talent[1];
                count++;
                cells.s(talent[0]).str("Talent " + talent[0]).str("Talent " + talent[0] + ", up to level " + talent[1] + ".")
                        .b(talent[1]).b(level).b(role.talentPoints > 0 && level < talent[1] ? 1 : 0);
            }
        }
        s.send(-304, new Out().b(tree).b(1).str("").s(role.talentPoints).s(learned).s(levels).s(count).raw(cells.toBytes()));
    }

    /** The talent points left to the role of that name, and the level of one of its talents (-1: no role). */
    synchronized int[] talentsOf(String name, int talent) {
        for (Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role role = (Role) e.nextElement();
            if (role.name.equals(name)) {
                return new int[] {role.talentPoints, role.talentLevel(talent)};
            }
        }
        return new int[] {-1, -1};
    }

    // ---- the socket: screens the first commit does not hold ----

    /**
     * 311 (item 1250 of the character menu, MenuScreen3.runBattle): its body is whatever the
     * scratch buffer last held, and is not read. -311 (PacketHandler.loadChunkList): s n, n x the
     * record of GameCanvas.textureData[60]: b, S name, s value, s most, S, S, which
     * MenuScreen.buildStatRows shows as "name value/most"; the list opens state 67. The rows are
     * the role's hit and mana points.
     */
    private void statRows(Session s) {
        Role role = s.role;
        if (role == null) {
            return;
        }
        Out out = new Out().s(2);
        out.b(0).str("HP").s(role.hp).s(role.maxHp()).str("").str("");
        out.b(1).str("MP").s(role.mp).s(role.maxMp()).str("").str("");
        s.send(-311, out);
    }

    /**
     * 4020 (item 1434 of the character menu): its body is not read. -4020
     * (PacketHandler.loadTextList): b 1 (0: S is shown as a message), S, s n, n x (b kind, S line);
     * the list opens state 72, whose rows name the kinds that MenuScreen.openPage asks a page of
     * (4021). The stand-in lists one kind, the roles in the world.
     */
    private void listKinds(Session s) {
        if (s.role == null) {
            return;
        }
        s.send(-4020, new Out().b(1).str("").s(1).b(1).str("Roles " + online.size()));
    }

    /** The texts the role of that name sent with 4201, 2802 and 2701, oldest first, for the tests. */
    synchronized Vector formsOf(String name) {
        Role role = roleNamed(name);
        return role == null ? null : (Vector) role.forms.clone();
    }

    /**
     * 2701 (MenuScreen3.runNameInput, state 10, on the left soft key): b slot (the row picked
     * under the text, 0 to 2), S text. The role keeps it. -2701 (readErrorMessage): b result,
     * S message, shown as a hint.
     */
    private void takeText(Session s, In in) {
        int slot = in.b();
        String text = in.str();
        if (s.role == null) {
            return;
        }
        if (slot < 0 || slot > 2 || blank(text)) {
            s.send(-2701, new Out().b(0).str("Pick a row and write the text."));
            return;
        }
        s.role.forms.addElement(slot + "\n" + text);
        s.send(-2701, new Out().b(1).str("Received."));
    }

    /*
     * The requests below are an NPC's rows (MenuScreen2.executeSelected, state 38): the row's id
     * goes out with its text (MenuScreen.encodeString: S text), and each reply opens a state whose
     * screen this program does not hold.
     */

    /**
     * 1619 (MapScreen.loadMenuResource): S map key. -1619 (PacketHandler.handleMapNpcs): b mode,
     * S map name, S title, S back target, s n, n x (S, S) (GameCanvas.textureData[54]); a count of
     * 0 or more opens state 78. The stand-in's maps have no NPCs.
     */
    private void mapMenu(Session s, In in) {
        GameMap map = (GameMap) maps.get(in.str());
        if (s.role == null || map == null) {
            return;
        }
        s.send(-1619, new Out().b(0).str(map.title).str(map.title).str("").s(0));
    }

    /**
     * 1601: S row text. -1601 (handleItemTable): S name, b type, s n, n x (b type, S label, S hint,
     * s index, b data type, its fields); it opens state 46. The role's name and no entries.
     */
    private void itemTable(Session s, In in) {
        if (s.role != null) {
            s.send(-1601, new Out().str(s.role.name).b(0).s(0));
        }
    }

    /**
     * 3701: S row text. -3701 (handleDataTables): b table type, S, S the role's title, i count,
     * s groups, groups x (S, s n, n x (S value, S label, s effects, effects x (s code, i value)));
     * the first opens state 70. The role has no titles.
     */
    private void titleTables(Session s, In in) {
        if (s.role != null) {
            s.send(-3701, new Out().b(0).str("").str("").i(0).s(0));
        }
    }

    /**
     * 3800: S the row's cancel code (MenuScreen.cancelCode, a number). -3800 (loadMenuItems): b 1,
     * S, S target, b cancel code, b, b alternative code, i width, S text, i font, s n,
     * n x (S item, b code), S title; the first opens state 64. The role's name and no items.
     */
    private void npcPage(Session s, In in) {
        String code = in.str();
        if (s.role == null) {
            return;
        }
        if (!digits(code)) {
            s.send(-3800, new Out().b(0).str("No such page."));
            return;
        }
        s.send(-3800, new Out().b(1).str("").str(s.role.name).b(Integer.parseInt(code)).b(0).b(0).i(0)
                .str(s.role.name).i(0).s(0).str(""));
    }

    /**
     * 3906: S row text. -3906 (applyTimedSetting): l key, S heading; it opens state 65. The key is
     * the time of the request, the heading the row's text.
     */
    private void timedSetting(Session s, In in) {
        String text = in.str();
        if (s.role != null) {
            long now = System.currentTimeMillis();
            s.send(-3906, new Out().i((int) (now >>> 32)).i((int) now).str(text));
        }
    }

    /**
     * 4902: S row text. -4902 (applyModeCode): b code (0: S is shown; 1, 2, 4, 5, 6 set
     * MenuScreen.screenState), S; a code other than 0 opens state 61.
     */
    private void modeCode(Session s, In in) {
        if (s.role != null) {
            s.send(-4902, new Out().b(1).str(""));
        }
    }

    // ---- the socket: guild, chat, ranking, exchange, entry board ----

    /**
     * 1804 (chat item 445): no payload. -1804 (handleConfirmAction): b 1 opens the broadcast
     * editor (state 48), b 0 shows hint 459; any role in the world may broadcast.
     */
    private void openBroadcast(Session s) {
        s.send(-1804, new Out().b(s.role != null ? 1 : 0));
    }

    /**
     * 1803 (MenuScreen2.runSlotEditor): s slots, per slot S text, s n, n x (S link, b, b, b). No
     * reply; each slot goes to the other roles online as a -1802 line on the banner channel 9.
     */
    private void broadcast(Session s, In in) {
        if (s.role == null) {
            return;
        }
        int slots = in.s();
        for (int slot = 0; slot < slots; slot++) {
            String text = in.str();
            int links = in.s();
            Out line = new Out().i(s.role.id).str(s.role.name).b(s.role.race).b(9).str(text).s(links);
            for (int i = 0; i < links; i++) {
                line.str(in.str()).b(in.b()).b(in.b()).b(in.b());
            }
            s.role.said.addElement("9:" + text);
            for (int i = 0; i < online.size(); i++) {
                Session other = (Session) online.elementAt(i);
                if (other != s && other.role != null) {
                    other.send(-1802, line.toBytes());
                }
            }
        }
    }

    /**
     * The rival, whispered to (1801 on channel 1), whispers back to the sender: a -1802 line
     * (handleShowMessage: i sender id, S sender, b race, b channel 1, S text, s 0 tags) that
     * names the whisperer and repeats what it heard. The rival keeps what it said.
     */
    private void answerWhisper(Session s, String heard) {
        String text = s.role.name + ": " + heard;
        rival.said.addElement("1:" + text);
        s.send(-1802, new Out().i(rival.id).str(rival.name).b(rival.race).b(1).str(text).s(0));
    }

    /** The roles the stand-in knows, highest level first. */
    private Vector rankedRoles() {
        Vector ranked = new Vector();
        for (Enumeration e = roles.elements(); e.hasMoreElements();) {
            Role role = (Role) e.nextElement();
            int at = 0;
            while (at < ranked.size() && ((Role) ranked.elementAt(at)).level >= role.level) {
                at++;
            }
            ranked.insertElementAt(role, at);
        }
        return ranked;
    }

    /**
     * 3601 (the ranking tab 318): no payload. -3601 (readSortedList): i the role's own figure,
     * i the top figure (drawn as the bar own/top), s n, n x (S name, i figure). The figure is the
     * level the stand-in keeps for each role.
     */
    private void ranking(Session s) {
        if (s.role == null) {
            return;
        }
        Vector ranked = rankedRoles();
        Out out = new Out().i(s.role.level).i(((Role) ranked.elementAt(0)).level).s(ranked.size());
        for (int i = 0; i < ranked.size(); i++) {
            Role role = (Role) ranked.elementAt(i);
            out.str(role.name).i(role.level);
        }
        s.send(-3601, out);
    }

    /**
     * 209 (the tips tab 316): no payload. -209 (readStringList): s n, n x (S, S), one tip per map
     * the stand-in keeps: its title, and how many roles stand on it.
     */
    private void tips(Session s) {
        Out out = new Out().s(maps.size());
        for (Enumeration e = maps.elements(); e.hasMoreElements();) {
            GameMap map = (GameMap) e.nextElement();
            int here = 0;
            for (Enumeration r = roles.elements(); r.hasMoreElements();) {
                if (((Role) r.nextElement()).map == map) {
                    here++;
                }
            }
            out.str(map.title).str(here + " roles");
        }
        s.send(-209, out);
    }

    /**
     * 2213 (the exchange opens, state 71): its payload is whatever the client last left in its
     * buffer, and is not read. -2213 (setVersion): s the reference price, the lowest unit price
     * on offer (0 with no offers).
     */
    private void exchangeRate(Session s) {
        int lowest = 0;
        for (int i = 0; i < offers.size(); i++) {
            Offer offer = (Offer) offers.elementAt(i);
            if (lowest == 0 || offer.price < lowest) {
                lowest = offer.price;
            }
        }
        s.send(-2213, new Out().s(lowest));
    }

    /**
     * 2212 (MenuScreen2.writeCommand): b mode, b page, b rows per page. Mode 0 (tab 1363) lists
     * the other roles' offers, cheapest first; mode 1 (tab 1365) the role's own. -2212
     * (loadTriples): b page count, b page, s n, n x (i offer id, i amount, i unit price).
     */
    private void exchangePage(Session s, In in) {
        int mode = in.b();
        int page = in.b();
        int rows = in.b();
        if (s.role != null) {
            sendOffers(s, mode, page, rows);
        }
    }

    private void sendOffers(Session s, int mode, int page, int rows) {
        Vector shown = new Vector();
        for (int i = 0; i < offers.size(); i++) {
            Offer offer = (Offer) offers.elementAt(i);
            if ((offer.seller == s.role) == (mode == 1)) {
                int at = 0;
                while (at < shown.size() && ((Offer) shown.elementAt(at)).price <= offer.price) {
                    at++;
                }
                shown.insertElementAt(offer, at);
            }
        }
        int pages = Math.max(1, (shown.size() + rows - 1) / rows);
        page = Math.max(1, Math.min(page, pages));
        int first = (page - 1) * rows;
        int count = Math.min(rows, shown.size() - first);
        Out out = new Out().b(pages).b(page).s(count);
        for (int i = first; i < first + count; i++) {
            Offer offer = (Offer) shown.elementAt(i);
            out.i(offer.id).i(offer.amount).i(offer.price);
        }
        s.send(-2212, out);
    }

    /**
     * 2214 (tab 1364, confirm 1364): i amount (at least 10), i unit price in hundredths. The
     * offer is kept in the role's name. -2214 (ignoreMessage): b ok, S message.
     */
    private void postOffer(Session s, In in) {
        int amount = in.i();
        int price = in.i();
        if (s.role == null) {
            return;
        }
        if (amount < 10 || price <= 0) {
            s.send(-2214, new Out().b(0).str("An offer is at least 10 at a price above 0."));
            return;
        }
        Offer offer = new Offer(nextOfferId++, s.role, amount, price);
        offers.addElement(offer);
        s.send(-2214, new Out().b(1).str("Offer " + offer.id + ": " + amount + " at " + price + "."));
    }

    /**
     * 2216 (tab 1363, item 706, form 26, confirm 1372): i offer id, s amount. Another role's
     * offer gives that much of its amount, and goes when none is left; the buyer pays amount x
     * unit price (the total form 26 shows) to the seller, and each sees its new money (moneyMoved).
     * 2215 (tab 1365, confirm 1369): i offer id; the whole offer goes back to its seller. Both are
     * answered by -2214 (b ok, S message), then the page the buyer (mode 0) or seller (mode 1)
     * looked at, anew.
     */
    private void takeOffer(Session s, In in, boolean whole) {
        int id = in.i();
        int amount = whole ? 0 : in.s();
        if (s.role == null) {
            return;
        }
        Offer offer = null;
        for (int i = 0; i < offers.size(); i++) {
            if (((Offer) offers.elementAt(i)).id == id) {
                offer = (Offer) offers.elementAt(i);
            }
        }
        String error = offer == null ? "That offer is gone."
                : whole ? (offer.seller != s.role ? "Only its seller takes an offer back." : null)
                : offer.seller == s.role ? "That offer is your own."
                : amount < 1 || amount > offer.amount ? "Only " + offer.amount + " are on offer."
                : amount * offer.price > s.role.money ? "Not enough money." : null;
        if (error != null) {
            s.send(-2214, new Out().b(0).str(error));
            return;
        }
        if (whole) {
            amount = offer.amount;
        } else {
            moneyMoved(s.role, -amount * offer.price);
            moneyMoved(offer.seller, amount * offer.price);
        }
        offer.amount -= amount;
        if (offer.amount == 0) {
            offers.removeElement(offer);
        }
        s.send(-2214, new Out().b(1).str((whole ? "Taken back: " : "Bought: ") + amount + " at " + offer.price + "."));
        sendOffers(s, whole ? 1 : 0, 1, 9);
    }

    /**
     * Moves change (hundredths) into the role's money; its link, if one plays it, sees the new
     * money: -400 (applyCharacterStats) attribute 8, i money (PathWalker.actionParamW), i change.
     * On entering, the player record gives it.
     */
    private void moneyMoved(Role role, int change) {
        role.money += change;
        Session s = sessionOf(role);
        if (s != null) {
            s.send(-400, new Out().i(role.id).s(1).s(8).i(role.money).i(change));
        }
    }

    /** What the roles of that name have on offer ("amount@price" each), for the tests. */
    synchronized Vector offersOf(String name) {
        Vector found = new Vector();
        for (int i = 0; i < offers.size(); i++) {
            Offer offer = (Offer) offers.elementAt(i);
            if (offer.seller.name.equals(name)) {
                found.addElement(offer.amount + "@" + offer.price);
            }
        }
        return found;
    }

    /**
     * 3200 (the entry board's first tab, 1089): its payload is whatever the client last left in
     * its buffer, and is not read. -3200 (readMapTable): S title, s items (records of the server
     * table textureData[61], which the stand-in does not hold: none). The title names the role,
     * its level and its map.
     */
    private void entryTitle(Session s) {
        if (s.role != null) {
            s.send(-3200, new Out().str(s.role.name + ", " + s.role.level + ", " + s.role.map.title).s(0));
        }
    }

    /** The member of the role's guild with that id, or null. */
    private static Role memberOf(Guild guild, int id) {
        for (int i = 0; i < guild.members.size(); i++) {
            if (((Role) guild.members.elementAt(i)).id == id) {
                return (Role) guild.members.elementAt(i);
            }
        }
        return null;
    }

    /**
     * 1707 (MenuScreen2.sendByteInt): b what, i role id. What 0 (item 839, yes to 862, the
     * role's own id): the role leaves its guild, which its leader cannot. What 1 (item 841, yes)
     * and 2 (item 840, yes; for a member whose row's status is 2): a member puts out one ranked
     * below it. -1707 (handleRequestConditional): b what (0: back to the world on success, else
     * the tab again), b ok, S message.
     */
    private void guildLeave(Session s, In in) {
        int what = in.b();
        int id = in.i();
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null) {
            return;
        }
        Role member = memberOf(guild, what == 0 ? s.role.id : id);
        String error = member == null ? "No such member."
                : what == 0 && s.role.rank == 0 ? "The leader hands the guild over first."
                : what != 0 && member.rank <= s.role.rank ? "Only a higher rank puts " + member.name + " out." : null;
        if (error != null) {
            s.send(-1707, new Out().b(what).b(0).str(error));
            return;
        }
        guild.members.removeElement(member);
        member.guild = null;
        member.rank = 0;
        s.send(-1707, new Out().b(what).b(1).str(member.name + " leaves " + guild.name + "."));
    }

    /**
     * 1719 (item 1425 on a member's row): i role id. -1719 (handleSelectionData, then form 28):
     * b ok, S message, then on success s n, n x (b rank, S its title, b 1 on the member's own).
     * The ranks below the leader's, for the leader to choose from.
     */
    private void guildRanks(Session s, In in) {
        Guild guild = s.role == null ? null : s.role.guild;
        Role member = guild == null ? null : memberOf(guild, in.i());
        if (member == null || s.role.rank != 0 || member == s.role) {
            s.send(-1719, new Out().b(0).str("Only the leader ranks another member."));
            return;
        }
        Out out = new Out().b(1).str("").s(4);
        for (int rank = 1; rank <= 4; rank++) {
            out.b(rank).str(guild.titles[rank]).b(member.rank == rank ? 1 : 0);
        }
        s.send(-1719, out);
    }

    /**
     * 1721 (form 28, MenuScreen2.sendIntByte): i role id, b the rank chosen. The member takes
     * it. -1721 (handleNoticeByte): b ok, S message.
     */
    private void guildSetRank(Session s, In in) {
        int id = in.i();
        int rank = in.b();
        Guild guild = s.role == null ? null : s.role.guild;
        Role member = guild == null ? null : memberOf(guild, id);
        if (member == null || s.role.rank != 0 || member == s.role || rank < 1 || rank > 4) {
            s.send(-1721, new Out().b(0).str("Only the leader ranks another member."));
            return;
        }
        member.rank = rank;
        s.send(-1721, new Out().b(1).str(member.name + " is now of rank " + rank + "."));
    }

    /**
     * 1722 (item 1426 on a member's row, yes to 1429): i role id. The leader hands the guild
     * over: the member leads, the old leader takes rank 1. -1722 (handleShowDialogA): b ok,
     * S message; on success the client asks 1716 again for its new rank.
     */
    private void guildHandOver(Session s, In in) {
        int id = in.i();
        Guild guild = s.role == null ? null : s.role.guild;
        Role member = guild == null ? null : memberOf(guild, id);
        if (member == null || s.role.rank != 0 || member == s.role) {
            s.send(-1722, new Out().b(0).str("Only the leader hands the guild over."));
            return;
        }
        member.rank = 0;
        s.role.rank = 1;
        guild.members.removeElement(member);
        guild.members.insertElementAt(member, 0);
        s.send(-1722, new Out().b(1).str(member.name + " leads " + guild.name + "."));
    }

    /**
     * 1725 (MenuScreen2.sendByteOnly): b 0 (item 1427, yes to 1428) marks the guild for
     * disbanding, b 1 (item 1432, offered while -1716 says so) takes the mark back; the
     * leader's only. -1725 (handleNoticeByte): b ok, S message.
     */
    private void guildDisband(Session s, In in) {
        int what = in.b();
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null || s.role.rank != 0) {
            s.send(-1725, new Out().b(0).str("Only the leader disbands the guild."));
            return;
        }
        guild.disbanding = what == 0;
        s.send(-1725, new Out().b(1).str(guild.name + (guild.disbanding ? " is to be disbanded." : " stays.")));
    }

    /**
     * 1726 (the leader's item 1433): its payload is whatever the client last left in its buffer,
     * and is not read. -1726 (handleLabelData, then form 30): b ok, S message, then on success
     * s n, n x (b rank, S its title, S the rank's number), one field (up to 6) per rank.
     */
    private void guildTitles(Session s) {
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null || s.role.rank != 0) {
            s.send(-1726, new Out().b(0).str("Only the leader names the ranks."));
            return;
        }
        Out out = new Out().b(1).str("").s(guild.titles.length);
        for (int rank = 0; rank < guild.titles.length; rank++) {
            out.b(rank).str(guild.titles[rank]).str(String.valueOf(rank));
        }
        s.send(-1726, out);
    }

    /**
     * 1727 (form 30, MenuScreen2.sendArrays): s n, n x (b rank, S title), the fields filled in.
     * The leader's guild takes the titles. The client reads no -1727: no reply.
     */
    private void nameTitles(Session s, In in) {
        int n = in.s();
        Guild guild = s.role == null ? null : s.role.guild;
        for (int i = 0; i < n; i++) {
            int rank = in.b();
            String title = in.str();
            if (guild != null && s.role.rank == 0 && rank >= 0 && rank < guild.titles.length) {
                guild.titles[rank] = title;
            }
        }
    }

    /**
     * 1730 (tab 1381's row, item 2076 or 2077, MenuScreen2.sendCodeAlt): b mode (0 money, 1
     * goods), b building id. -1730 (handleDrawCommand, then form 27): b ok, S message, then on
     * success b mode, i needed, i given (shown needed - given), i rate, i level, i next level,
     * i the role's money. The hall takes money only.
     */
    private void hallDonation(Session s, In in) {
        int mode = in.b();
        int building = in.b();
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null || building != 1 || mode != 0) {
            s.send(-1730, new Out().b(0).str("The hall takes money only."));
            return;
        }
        s.send(-1730, new Out().b(1).str("").b(mode).i(guild.hallNeeds()).i(guild.hallMoney).i(1)
                .i(guild.hallLevel).i(guild.hallLevel + 1).i(s.role.money));
    }

    /**
     * 1723 (form 27, MenuScreen2.sendCodeWithValue): b building id, i amount, b mode. The role
     * gives that much money to the hall, which rises a level when it has what it needs.
     * -1723 (handleUrlPrompt): b ok, S message; on success the message (-1005) asks 1720 again
     * when closed.
     */
    private void donate(Session s, In in) {
        int building = in.b();
        int amount = in.i();
        int mode = in.b();
        Guild guild = s.role == null ? null : s.role.guild;
        String error = guild == null || building != 1 || mode != 0 ? "The hall takes money only."
                : amount < 1 || amount > s.role.money ? "You have " + s.role.money + "." : null;
        if (error != null) {
            s.send(-1723, new Out().b(0).str(error));
            return;
        }
        s.role.money -= amount;
        guild.hallMoney += amount;
        while (guild.hallMoney >= guild.hallNeeds()) {
            guild.hallMoney -= guild.hallNeeds();
            guild.hallLevel++;
        }
        s.send(-1723, new Out().b(1).str("The hall has " + guild.hallMoney + " of " + guild.hallNeeds() + "."));
    }

    /**
     * 1704 (item 859 on tab 1379's guild, form 10, MenuScreen2.sendPair): S guild name, S the
     * declaration (up to 15). A role in no guild applies; the guild's applicants tab lists it.
     * -1704 (handleRequestWithMessage): b ok, S message.
     */
    private void guildApply(Session s, In in) {
        String name = in.str();
        String text = in.str();
        if (s.role == null) {
            return;
        }
        Guild guild = guildNamed(name);
        String error = guild == null ? "No guild " + name + "."
                : s.role.guild != null ? "You are in the guild " + s.role.guild.name + " already."
                : guild.applicants.contains(s.role) ? "You applied to " + name + " already." : null;
        if (error != null) {
            s.send(-1704, new Out().b(0).str(error));
            return;
        }
        s.role.guildText = text;
        guild.applicants.addElement(s.role);
        s.send(-1704, new Out().b(1).str("You apply to " + name + "."));
    }

    /**
     * 1706 (tab 1383, item 428 or 429, MenuScreen2.sendIntCode): i role id, b 0 takes the
     * applicant in at the lowest rank, b 1 turns it away; a member of rank 0 to 2 answers.
     * -1706 (handleRequestThenMenu): b ok, S message; on success the tab asks its page again.
     */
    private void guildAnswer(Session s, In in) {
        int id = in.i();
        int code = in.b();
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null) {
            return;
        }
        Role applicant = null;
        for (int i = 0; i < guild.applicants.size(); i++) {
            if (((Role) guild.applicants.elementAt(i)).id == id) {
                applicant = (Role) guild.applicants.elementAt(i);
            }
        }
        String error = s.role.rank > 2 ? "Only ranks 0 to 2 answer applicants."
                : applicant == null ? "No such applicant."
                : code == 0 && applicant.guild != null ? applicant.name + " is in the guild " + applicant.guild.name + "."
                : code == 0 && guild.members.size() >= Guild.MOST_MEMBERS ? guild.name + " is full." : null;
        if (error != null) {
            s.send(-1706, new Out().b(0).str(error));
            return;
        }
        guild.applicants.removeElement(applicant);
        if (code == 0) {
            join(guild, applicant, 4);
        }
        s.send(-1706, new Out().b(1).str(applicant.name + (code == 0 ? " joins " : " is turned away from ") + guild.name + "."));
    }

    /**
     * The rival applies to the guild of that name with that declaration, as 1704 does for a
     * player; for the tests. Returns false when it cannot (in a guild, or no such guild).
     */
    synchronized boolean rivalAppliesTo(String name, String text) {
        Guild guild = guildNamed(name);
        if (guild == null || rival.guild != null || guild.applicants.contains(rival)) {
            return false;
        }
        rival.guildText = text;
        guild.applicants.addElement(rival);
        return true;
    }

    // ---- the socket: system and other menu items ----

    /**
     * 309 (item 1249 of the character menu, GameCanvas.sendSimpleAction): no body. -309
     * (PacketHandler.handleMapData, then state 54): S message, s n, n x (b, s the option's request
     * id, S name, S text it sends, S). The stand-in offers one option, which asks 1605 where the
     * role stands.
     */
    private void optionList(Session s) {
        if (s.role == null) {
            return;
        }
        s.send(-309, new Out().str(s.role.name).s(1).b(0).s(1605).str("Where").str("place").str(""));
    }

    /**
     * 1605 (an option of state 54, MenuScreen2.handleOptionEvent): S the option's text. The role
     * keeps the choice. -1605 (handleMapData, state 54 again): S message, s 0 (no options): the
     * role's map and place.
     */
    private void optionChosen(Session s, In in) {
        String text = in.str();
        if (s.role == null) {
            return;
        }
        s.role.settings.put("1605", text);
        Role role = s.role;
        s.send(-1605, new Out().str(role.map.title + " " + role.x + "," + role.y).s(0));
    }

    /**
     * 312 (item 1288 of the character menu, GameCanvas.sendByteCommandB): b flag, 0 asking.
     * -312 (showDialogByCode): b 0 (a message; 1 a question), S text: the role's level and points.
     */
    private void roleNotice(Session s, In in) {
        int flag = in.b();
        Role role = s.role;
        if (role == null) {
            return;
        }
        s.role.settings.put("312", new Integer(flag));
        s.send(-312, new Out().b(0).str(role.name + " " + role.level + " " + role.hp + "/" + role.maxHp()));
    }

    /**
     * The toggles of the settings menu (MenuScreen3.runBattle), each kept by the role:
     * 3921 (items 1208/1482, MenuScreen.setModeB): b on. -3921 (handleTimedFlags): b on, then
     * (unless it turns auto walk on while on already) i minutes, S message, s n, n x (s, i).
     * 3925 (items 1210/1483, MenuScreen.setModeA): b on. -3925 (handleServerStatus2): b on.
     * 3955 (items 1209/1481, MenuScreen.allocateLabels): b on, b slot. -3955 (handleDisplayMode):
     * b on, b slot, s, S message.
     */
    private void toggle(Session s, In in, int id) {
        int on = in.b();
        if (s.role == null) {
            return;
        }
        s.role.settings.put(String.valueOf(id), new Integer(on));
        if (id == 3921) {
            s.send(-3921, new Out().b(on).i(0).str("").s(0));
        } else if (id == 3925) {
            s.send(-3925, new Out().b(on));
        } else {
            int slot = in.b();
            s.send(-3955, new Out().b(on).b(slot).s(0).str(""));
        }
    }

    /**
     * 3100 (MenuScreen3.saveFlags, on entering the world and on leaving settings): s n, n x
     * (b key, b value). The server only keeps them: no reply (the client's -3100 would drop its
     * waiting requests).
     */
    private void keepSettings(Session s, In in) {
        int n = in.s();
        for (int i = 0; i < n; i++) {
            int key = in.b();
            int value = in.b();
            if (s.role != null) {
                s.role.settings.put("3100:" + key, new Integer(value));
            }
        }
    }

    /**
     * 208 (item 315 of the social menu): no body. -208 (PacketHandler, case 208): b, S tip, shown
     * as a hint: the roles on the role's map.
     */
    private void mapTip(Session s) {
        if (s.role == null) {
            return;
        }
        Vector here = rolesOnMap(s.role.map, s);
        s.send(-208, new Out().b(1).str(s.role.map.title + " " + (here.size() + 1)));
    }

    /**
     * 3000 (item 780, and PacketHandler.readFrameStats; GameFlow.writeCommand): b 0 asks, b 1
     * answers the server's probe. -3000 (readFrameStats): i -1 probes (the client answers 3000
     * b 1), else the round trip in ms, which the client shows with its frame rate and memory.
     */
    private void probe(Session s, In in) {
        int answer = in.b();
        if (s.role == null) {
            return;
        }
        if (answer == 0) {
            s.role.settings.put("3000", new Long(System.currentTimeMillis()));
            s.send(-3000, new Out().i(-1));
        } else {
            long sent = ((Long) s.role.settings.get("3000")).longValue();
            s.send(-3000, new Out().i((int) (System.currentTimeMillis() - sent)));
        }
    }

    /** What the role of that name keeps under that key (a toggle's request id, "3100:key", "1605"), for the tests. */
    synchronized Object settingOf(String name, String key) {
        Role role = roleNamed(name);
        return role == null ? null : role.settings.get(key);
    }

    /**
     * 4202 (form 34's command 2094, MenuScreen2.sendEncodedRequest): S text, s width, s height,
     * i n, n bytes of the screenshot (three a pixel, red, green, blue), one stale byte. The role
     * keeps the text and the picture's size. -4202 (handleSystemChat): b 1, S text shown.
     */
    private void takeReport(Session s, In in) {
        String text = in.str();
        int width = in.s();
        int height = in.s();
        int n = in.i();
        for (int i = 0; i < n; i++) {
            in.b();
        }
        if (s.role == null) {
            return;
        }
        if (n != width * height * 3) {
            s.send(-4202, new Out().b(1).str("The screenshot is incomplete."));
            return;
        }
        s.role.forms.addElement(text + "\n" + width + "x" + height);
        s.send(-4202, new Out().b(1).str("Received."));
    }

    /**
     * The server asks the role of that name for a problem report (type 0: form 34 with a
     * screenshot) or for feedback (type 2: form 35) with -4200 (handleSystemChat): b type, S.
     * Returns false when the role is not online.
     */
    synchronized boolean askFor(String name, int type) {
        for (int i = 0; i < online.size(); i++) {
            Session other = (Session) online.elementAt(i);
            if (other.role != null && other.role.name.equals(name)) {
                other.send(-4200, new Out().b(type).str(""));
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the event for the roles on the map: -3841 (handleConnectionTimeout): b 0, b, S, i the
     * seconds left, which the client counts down over the map; -315 (handleEventLabels): S, S, the
     * two sides, shown above it. When the time is up, endEvent.
     */
    synchronized void startEvent(final int seconds) {
        int players = 0;
        for (int i = 0; i < online.size(); i++) {
            if (((Session) online.elementAt(i)).onMap) {
                players++;
            }
        }
        eventRunning = true;
        sendToAll(-3841, new Out().b(0).b(0).str("").i(seconds).toBytes());
        sendToAll(-315, new Out().str("Players " + players).str(RIVAL + " 1").toBytes());
        Thread timer = new Thread() {
            public void run() {
                try {
                    Thread.sleep(seconds * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                endEvent();
            }
        };
        timer.setDaemon(true);
        timer.start();
    }

    /**
     * The event's end: -3841 b 2 (the time is up: the hint 1453), the results (-316), then -3841
     * b 3, which hides the countdown. The roles on the map are side 0, the rival side 1; a side
     * scores its roles' levels.
     */
    private synchronized void endEvent() {
        Vector sides = new Vector();
        int score = 0;
        for (int i = 0; i < online.size(); i++) {
            Session other = (Session) online.elementAt(i);
            if (other.onMap) {
                sides.addElement(other.role);
                score += other.role.level;
            }
        }
        eventRunning = false;
        int won = score >= rival.level ? 0 : 1;
        Out out = new Out().b(0).b(won).str("Won").str("Lost").b(0).s(sides.size() + 1);
        for (int i = 0; i < sides.size(); i++) {
            writeResult(out, (Role) sides.elementAt(i), 0);
        }
        writeResult(out, rival, 1);
        eventResults = out.toBytes();
        sendToAll(-3841, new Out().b(2).b(0).str("").toBytes());
        sendToAll(-316, eventResults);
        sendToAll(-3841, new Out().b(3).b(0).str("").toBytes());
    }

    /**
     * A row of the results (GameCanvas.textureData[62], MenuScreen2.handleResultsEvent): b side,
     * S name, i id, S, b level, s, s, s (the three counts the popup shows), i score, b per cent,
     * b difficulty.
     */
    private static void writeResult(Out out, Role role, int side) {
        out.b(side).str(role.name).i(role.id).str("").b(role.level).s(0).s(0).s(0).i(role.level).b(100).b(0);
    }

    /**
     * 316 (the event menu's item 2114 after question 2132; back on the results screen with
     * course 17 or 2114): no body read. -316 (PacketHandler.handleEventList, state 79): b course
     * (0: back returns to the map; else 17), b the winning side, S the winners' caption, S the
     * losers', b the side listed first, s n, n rows (writeResult). With no event ended, no rows,
     * which opens nothing.
     */
    private void sendResults(Session s) {
        if (s.role == null) {
            return;
        }
        if (eventResults == null) {
            s.send(-316, new Out().b(0).b(0).str("").str("").b(0).s(0));
            return;
        }
        s.send(-316, eventResults);
    }

    /**
     * 314 (the event menu's item 2113, MenuScreen3): no body. -314 (handleItemList): b list, s n,
     * n x (textureData[23]: i id, S name, b race, b career, b level, b online, i map number,
     * b sex): the roles in the event, as endEvent counts them (the roles on the map, then the
     * rival's side), into MenuScreen2.choices.
     */
    private void eventRoles(Session s) {
        if (s.role == null) {
            return;
        }
        Vector sides = new Vector();
        for (int i = 0; i < online.size(); i++) {
            Session other = (Session) online.elementAt(i);
            if (other.onMap) {
                sides.addElement(other.role);
            }
        }
        sides.addElement(rival);
        Out out = new Out().b(0).s(sides.size());
        for (int i = 0; i < sides.size(); i++) {
            Role role = (Role) sides.elementAt(i);
            out.i(role.id).str(role.name).b(role.race).b(role.career).b(role.level).b(1).i(role.map.number).b(role.sex);
        }
        s.send(-314, out);
    }

    /** Sends a packet to every link whose role is on a map. */
    private void sendToAll(int id, byte[] payload) {
        for (int i = 0; i < online.size(); i++) {
            Session other = (Session) online.elementAt(i);
            if (other.onMap) {
                other.send(id, payload);
            }
        }
    }

    /**
     * 107 (MenuScreen.sendSetting: b way): 1 leaving for the title menu (item 142), which the
     * client does by itself; 2 another role (item 779) and 3 its confirmation. The role leaves the
     * map (the others see -206); for 2 and 3, -107 (readGameState): b 2, the account's roles as
     * -4999 has them, which opens the role list.
     */
    private void leaveGame(Session s, In in) {
        int way = in.b();
        if (s.role == null) {
            return;
        }
        if (s.onMap) {
            s.onMap = false;
            sendToMap(s.role.map, s, -206, new Out().i(s.role.id));
        }
        if (way == 2 || way == 3) {
            Out out = new Out().b(2);
            writeRoles(out, s.account);
            s.send(-107, out);
        }
    }

    /**
     * 2901 (state 59, MenuScreen3.runChat, the left soft key after form 17): S phone, S phone
     * again. The account keeps an 11-digit number, as 5028 does. -2901 (readLogin): b result, S;
     * 1 shows the text in the screen's panel, 0 as a message.
     */
    private void bindPhone(Session s, In in) {
        String phone = in.str();
        String again = in.str();
        if (s.role == null) {
            return;
        }
        if (!phone.equals(again) || phone.length() != 11 || !digits(phone)) {
            s.send(-2901, new Out().b(0).str("A phone number has 11 digits, typed twice."));
            return;
        }
        s.account.phone = phone;
        s.role.settings.put("2901", phone);
        s.send(-2901, new Out().b(1).str("The phone " + phone + " is bound to " + s.account.name + "."));
    }

    /**
     * The entries of state 68 (menu 1466, item 1299), which a role rides: 521 with one's id gives
     * the role its look (the unit's waypoint) and speed (-521). Each {id, look, colour
     * (MenuScreen.colorTable), percent, days left (-1: no end, text 1306), speed}, with its name.
     * Every role starts with all of them.
     */
    static final int[][] MOUNTS = {{1, 301, 1, 100, -1, 100}, {2, 302, 2, 80, 30, 90}};
    static final String[] MOUNT_NAMES = {"Horse", "Wolf"};

    /** The look a role shows for the entry it rides, -1 when it rides none. */
    static int lookOf(Role role) {
        return role.riding == 0 ? -1 : MOUNTS[role.riding - 1][1];
    }

    /** The speed of a role on the entry it rides, or on foot. */
    static int speedOf(Role role) {
        return role.riding == 0 ? BASE_SPEED : MOUNTS[role.riding - 1][5];
    }

    /**
     * 313 (state 68, GameMenu.updateSubState, from item 1299): its body is whatever the scratch
     * buffer last held, and is not read. -313 (loadPlayerList): s n, n x the record of
     * GameCanvas.textureData[20]: b id (what 521 and state 22 send and bind), i (what 1297 sends
     * with 3954), S name, s icon, s look (GameMenu.beginAction shows it), b colour, b percent,
     * s days, S effect (its speed); with none, the screen shows text 2102. The role's entries.
     */
    private void entryList(Session s) {
        Role role = s.role;
        if (role == null) {
            return;
        }
        Out out = new Out().s(role.mounts.size());
        for (int i = 0; i < role.mounts.size(); i++) {
            int[] mount = MOUNTS[((Integer) role.mounts.elementAt(i)).intValue() - 1];
            out.b(mount[0]).i(mount[0]).str(MOUNT_NAMES[mount[0] - 1]).s(0).s(mount[1]).b(mount[2]).b(mount[3])
                    .s(mount[4]).str("Speed " + mount[5]);
        }
        s.send(-313, out);
    }

    /**
     * 521 (state 68's item 48, MapScreen.useEntry for a digit, GameMenu.tryUnequip with -1): b the
     * entry's id, -1 to get off. -521 (handleSessionCommand): b 1, S, s look (-1: none), b speed;
     * or b 0 and the message (a hint). The others on the map get -522 (handleSessionSwitch): i role
     * id, s look, b speed.
     */
    private void ride(Session s, In in) {
        Role role = s.role;
        int id = in.b();
        if (role == null) {
            return;
        }
        if (id != -1 && !role.mounts.contains(new Integer(id))) {
            s.send(-521, new Out().b(0).str("No such entry."));
            return;
        }
        role.riding = id == -1 ? 0 : id;
        s.send(-521, new Out().b(1).str("").s(lookOf(role)).b(speedOf(role)));
        sendToMap(role.map, s, -522, new Out().i(role.id).s(lookOf(role)).b(speedOf(role)));
    }

    /**
     * 3404 (the entry board's tab 1077): payload not read. -3404 (readItemList2): s preselected
     * entry (0: none, which leaves the state as it is), S its name, s n, n x (b 1 greyed, s entry
     * id, S name, s level, S detail, b bar). One entry per map the stand-in keeps: its number,
     * its title, the level of the role, the roles standing on it; greyed where the role stands.
     */
    private void entryBoard(Session s) {
        if (s.role == null) {
            return;
        }
        Out out = new Out().s(0).str("").s(maps.size());
        for (Enumeration e = maps.elements(); e.hasMoreElements();) {
            GameMap map = (GameMap) e.nextElement();
            int here = 0;
            for (Enumeration r = roles.elements(); r.hasMoreElements();) {
                if (((Role) r.nextElement()).map == map) {
                    here++;
                }
            }
            out.b(map == s.role.map ? 1 : 0).s(map.number).str(map.title).s(s.role.level).str(String.valueOf(here)).b(here);
        }
        s.send(-3404, out);
    }

    /**
     * 3403 (MenuScreen3.saveValue): b how (0 after question 314, 1 at once), s entry id. The
     * stand-in keeps the entry the role took; the client has no reply to read.
     */
    private void takeEntry(Session s, In in) {
        in.b();
        int id = in.s();
        if (s.role != null) {
            s.role.entry = id;
        }
    }

    /**
     * 3405 (the entry board's tab 1077, fire on an entry): b entry id. -3405 (readChatPanel,
     * form 1): b 1, S the map's title, s, s 0 rows, S the level of the role, s n, n x S the
     * roles standing on that map.
     */
    private void entryDetail(Session s, In in) {
        int id = in.b();
        GameMap map = null;
        for (Enumeration e = maps.elements(); e.hasMoreElements();) {
            GameMap each = (GameMap) e.nextElement();
            if (each.number == id) {
                map = each;
            }
        }
        if (s.role == null || map == null) {
            return;
        }
        Vector here = new Vector();
        for (Enumeration r = roles.elements(); r.hasMoreElements();) {
            Role role = (Role) r.nextElement();
            if (role.map == map) {
                here.addElement(role.name);
            }
        }
        Out out = new Out().b(1).str(map.title).s(0).s(0).str(String.valueOf(s.role.level)).s(here.size());
        for (int i = 0; i < here.size(); i++) {
            out.str((String) here.elementAt(i));
        }
        s.send(-3405, out);
    }

    /** A monster slain raises its slayer a level, with hit and mana points full. */
    private static void gainLevel(Role role) {
        role.level++;
        role.hp = role.maxHp();
        role.mp = role.maxMp();
    }

    /** The entry the role of that name took on the entry board (0: none), for the tests. */
    synchronized int entryOf(String name) {
        Role role = roleNamed(name);
        return role == null ? 0 : role.entry;
    }

    /**
     * 1716 (MenuScreen2.sendCode): b code; 0 from item 385 (the guild screen), 1 from an NPC's
     * guild row (found one). -1716 (handleFileState): b ok, S message, then on success S, S
     * guild name, b rank (0 the leader), b 1 while the guild is marked for disbanding
     * (lineSpacing: the leader's menu offers 1432 for 1427). Code 0 succeeds for a member, code 1
     * for a role in no guild (its reply, in state 38, opens the founding panel, state 35).
     */
    private void guildState(Session s, In in) {
        int code = in.b();
        Role role = s.role;
        if (role == null) {
            return;
        }
        if (code == 1 && role.guild != null) {
            s.send(-1716, new Out().b(0).str("You are in the guild " + role.guild.name + " already."));
        } else if (code == 1) {
            s.send(-1716, new Out().b(1).str("").str("").str("").b(0).b(0));
        } else if (role.guild == null) {
            s.send(-1716, new Out().b(0).str(role.name + " is in no guild."));
        } else {
            s.send(-1716, new Out().b(1).str("").str("").str(role.guild.name).b(role.rank).b(role.guild.disbanding ? 1 : 0));
        }
    }

    /**
     * 1700 (the founding panel, key 18): S name (up to 5), S declaration (up to 15). The role
     * founds the guild and leads it. -1700 (handleCodeResult): b ok (1: back to the world),
     * S message shown as a hint.
     */
    private void foundGuild(Session s, In in) {
        String name = in.str().trim();
        String declaration = in.str();
        if (s.role == null) {
            return;
        }
        String error = s.role.guild != null ? "You are in the guild " + s.role.guild.name + " already."
                : name.length() < 1 || name.length() > 5 ? "A guild name has 1 to 5 characters."
                : guildNamed(name) != null ? "The guild " + name + " exists." : null;
        if (error != null) {
            s.send(-1700, new Out().b(0).str(error));
            return;
        }
        Guild guild = new Guild(name, declaration == null ? "" : declaration);
        guilds.addElement(guild);
        join(guild, s.role, 0);
        s.send(-1700, new Out().b(1).str("The guild " + name + " is founded."));
    }

    /**
     * The NPC's row that founds a guild (1700: MenuScreen2 sends 1716 code 1, and the reply opens
     * state 35, whose form 9 takes the row's label as its title), offered to a role past level 1
     * in no guild.
     */
    private static Object[] foundingRow() {
        return new Object[] {new Integer(1700), "Found a guild", "guild"};
    }

    private Guild guildNamed(String name) {
        for (int i = 0; i < guilds.size(); i++) {
            if (((Guild) guilds.elementAt(i)).name.equals(name)) {
                return (Guild) guilds.elementAt(i);
            }
        }
        return null;
    }

    private static void join(Guild guild, Role role, int rank) {
        guild.members.addElement(role);
        role.guild = guild;
        role.rank = rank;
    }

    /** Rows of a page: the first and the count of the rows on page (1-based) of pages of rows. */
    private static int[] page(int page, int size, int rows) {
        int pages = Math.max(1, (size + rows - 1) / rows);
        page = Math.max(1, Math.min(page, pages));
        int first = (page - 1) * rows;
        return new int[] {page, pages, first, Math.min(rows, size - first)};
    }

    /**
     * 1701 (tab 1379, MenuScreen2.sendPing): S the player's id, b page, b rows. -1701
     * (handleRecordsA, textureData[39]): b 0, b page, b pages, s n, n x (S name, S leader,
     * b level, b members, b most members, S declaration). The guilds the stand-in keeps.
     */
    private void guildList(Session s, In in) {
        in.str();
        int[] at = page(in.b(), guilds.size(), in.b());
        Out out = new Out().b(0).b(at[0]).b(at[1]).s(at[3]);
        for (int i = at[2]; i < at[2] + at[3]; i++) {
            Guild guild = (Guild) guilds.elementAt(i);
            out.str(guild.name).str(((Role) guild.members.elementAt(0)).name).b(1).b(guild.members.size())
                    .b(Guild.MOST_MEMBERS).str(guild.declaration);
        }
        s.send(-1701, out);
    }

    /**
     * 1702 (tab 1380, MenuScreen2.sendAck): b page, b rows. -1702 (handleRecordsB,
     * textureData[40]): S, S guild name, b page, b pages, s n, n x (i id, S name, b online
     * (1 yes, 0 no), b level, b rank, b career, i colour, S the rank's title (the row's first column), S detail: the member's declaration
     * (1713 what 2), else its name and level). The role's guild's members.
     */
    private void guildMembers(Session s, In in) {
        int pageAsked = in.b();
        int rows = in.b();
        Guild guild = s.role == null ? null : s.role.guild;
        if (guild == null) {
            return;
        }
        int[] at = page(pageAsked, guild.members.size(), rows);
        Out out = new Out().str("").str(guild.name).b(at[0]).b(at[1]).s(at[3]);
        for (int i = at[2]; i < at[2] + at[3]; i++) {
            Role member = (Role) guild.members.elementAt(i);
            out.i(member.id).str(member.name).b(isOnline(member) ? 1 : 0).b(member.level).b(member.rank)
                    .b(member.career).i(-1).str(guild.titles[member.rank])
                    .str(member.guildText.length() > 0 ? member.guildText : member.name + ", " + member.level);
        }
        s.send(-1702, out);
    }

    /**
     * 212 (item 317 of the social menu): no body, and the client reads no -212. The server only
     * keeps it: a switch the role turns each time.
     */
    private void flag212(Session s) {
        if (s.role == null) {
            return;
        }
        Object on = s.role.settings.get("212");
        s.role.settings.put("212", new Boolean(on == null || !((Boolean) on).booleanValue()));
    }

    // ---- the socket: relogin (a lost link back) ----

    /**
     * 110 (MenuController dialog 198, the reconnect after the link was lost in the world): the
     * account key in front of it names the account (identify); its payload is whatever the
     * client's buffer last held, and is not read. The new link takes over the role of the
     * account's link in the world and its masking. -110 (PacketHandler case 110): b ok, S text;
     * on 1 the client in the world asks its map again (203), which shows the role there anew.
     */
    private void reconnect(Session s) {
        Session lost = s.account == null ? null : s.account.inWorld;
        if (lost == null || lost.role == null) {
            s.send(-110, new Out().b(0).str("No role of this account is in the world."));
            return;
        }
        s.role = lost.role;
        s.resume(lost);
        s.account.inWorld = s;
        s.send(-110, new Out().b(1).str(""));
    }

    // ---- state ----

    private void issueKey(Account account) {
        if (account.sessionKey != null) {
            accountsByKey.remove(account.sessionKey);
        }
        account.key = new byte[GameServer.KEY_LENGTH];
        random.nextBytes(account.key);
        account.sessionKey = hex(account.key);
        accountsByKey.put(account.sessionKey, account);
    }

    private Account accountBySessionKey(String key) {
        return (Account) accountsByKey.get(key);
    }

    private Role ownRole(Session s, int id) {
        Role role = (Role) roles.get(new Integer(id));
        return s.account != null && role != null && s.account.roles.contains(role) ? role : null;
    }

    private String checkRoleName(String name) {
        if (name.length() < 1 || name.length() > 12) {
            return "A role name has 1 to 12 characters.";
        }
        for (Enumeration e = roles.elements(); e.hasMoreElements();) {
            if (((Role) e.nextElement()).name.equals(name)) {
                return "The name " + name + " is taken.";
            }
        }
        return null;
    }

    private String checkAccountName(String name) {
        if (name.length() < 4 || name.length() > 16) {
            return "An account name has 4 to 16 characters.";
        }
        return accounts.containsKey(name) ? "The account " + name + " is taken." : null;
    }

    private static String checkPassword(String password) {
        return password.length() < 4 || password.length() > 16 ? "A password has 4 to 16 characters." : null;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().length() == 0;
    }

    private static boolean digits(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return text.length() > 0;
    }

    private static String hex(byte[] bytes) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            text.append(Integer.toHexString(0x100 | (bytes[i] & 0xff)).substring(1));
        }
        return text.toString();
    }

    /** A link or an HTTP request: who asks, and where its replies go. */
    abstract static class Session {
        Account account;
        Role role;
        /** Set once -203 has shown this link its map; others on the map see its role. */
        boolean onMap;

        abstract void send(int id, byte[] payload);

        void send(int id, Out out) {
            send(id, out.toBytes());
        }

        /** A socket link takes over the masking of the account's lost link (110). */
        void resume(Session lost) {
        }

        /** Starts masking and keep-alive timing on a socket link; gives the mask key. */
        int startSession(int keepAliveSeconds) {
            return 0;
        }
    }

    static final class Account {
        final String name;
        String password;
        String phone;
        boolean detailsBound;
        byte[] key;
        String sessionKey;
        final Vector roles = new Vector();
        /** The link whose role entered the world (104), which a reconnect (110) takes over. */
        Session inWorld;

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }

        /** The login reply's menu kind: 0 the phone is to be bound, 1 the details, 2 nothing. */
        int bindStep() {
            return phone == null ? 0 : detailsBound ? 2 : 1;
        }
    }

    static final class Role {
        final int id;
        String name;
        final int sex;
        final int race;
        final int career;
        int level = 1;
        GameMap map;
        int x;
        int y;
        int heading;
        int hp;
        int mp;
        boolean mayRename = true;
        final Vector forms = new Vector();
        final Vector friends = new Vector();
        final Vector blacklist = new Vector();
        Team team;
        /** The entry the role took on the entry board (3403), 0 before any. */
        int entry;
        /** The ids of the role's entries of state 68 (MOUNTS), and the one it rides (0: none). */
        final Vector mounts = new Vector();
        int riding;
        /** The role's guild (null: none) and its rank there (0 the leader, 4 the lowest). */
        Guild guild;
        int rank;
        final Item[] bag = new Item[BAG_SIZE];
        final Item[] equipment = new Item[EQUIPMENT_SLOTS];
        int talentPoints = 3;
        /** Talent id to the level learned. */
        final Hashtable talents = new Hashtable();
        /** What the role said on chat, "channel:text", oldest first. */
        final Vector said = new Vector();
        /** What the role's menu items keep on the server (StandInWorld.settingOf). */
        final Hashtable settings = new Hashtable();
        /** Money in hundredths (MapScreen.formatAmount). */
        int money = 1000;
        /** Points per craft (CRAFTS), which the stats table shows. */
        final int[] craftPoints = new int[2];
        /** Quest id to its state (ACCEPTED, DONE, REWARDED); a quest not taken is absent. */
        final Hashtable quests = new Hashtable();
        /** The role's declaration in its guild (1713 what 2) or to a guild it applies to (1704). */
        String guildText = "";
        final Store store = new Store();

        Role(int id, String name, int sex, int race, int career, GameMap map) {
            this.id = id;
            this.name = name;
            this.sex = sex;
            this.race = race;
            this.career = career;
            this.map = map;
            x = map.spawnX;
            y = map.spawnY;
            hp = maxHp();
            mp = maxMp();
            bag[0] = new Item("potion" + id, "Potion", 1, 3, 0);
            bag[1] = new Item("sword" + id, "Sword", 5, 1, 0);
            bag[2] = new Item(String.valueOf(ORE), goodsName(ORE), 1, 3, 0);
            for (int i = 0; i < MOUNTS.length; i++) {
                mounts.addElement(new Integer(MOUNTS[i][0]));
            }
        }

        int maxHp() {
            return 80 + level * 20;
        }

        int maxMp() {
            return 40 + level * 10;
        }

        int talentLevel(int talent) {
            Integer level = (Integer) talents.get(new Integer(talent));
            return level == null ? 0 : level.intValue();
        }
    }

    /**
     * A role's store: its name and keyword (2103; before that the role's name, which fits form
     * 12's 12 letters), and its goods (2106), each with its price in the three units of form 13
     * (348, 350, 351).
     */
    static final class Store {
        static final int SIZE = 8;
        String name;
        String keyword = "";
        final Item[] goods = new Item[SIZE];
        final int[][] prices = new int[SIZE][];
    }

    /** A guild: its name, its declaration (the notice), its members, the founder first. */
    static final class Guild {
        static final int MOST_MEMBERS = 20;
        final String name;
        String declaration;
        final Vector members = new Vector();
        /** The roles that applied (1704) and wait for an answer (1706). */
        final Vector applicants = new Vector();
        /** Set by the leader's 1725 b0, cleared by b1; -1716 tells the client (lineSpacing). */
        boolean disbanding;
        /** The title of each rank, 0 the leader's (1727 names them; -1702 shows the member's). */
        final String[] titles = {"Leader", "Deputy", "Elder", "Member", "Novice"};
        /** The guild's one building, the hall: its level and the money given towards the next. */
        int hallLevel = 1;
        int hallMoney;

        /** The money the hall needs for its next level. */
        int hallNeeds() {
            return 500 * hallLevel;
        }

        Guild(String name, String declaration) {
            this.name = name;
            this.declaration = declaration;
        }
    }

    /**
     * An item: its key (DataEntry.label, unique), its kind (PacketHandler.readFieldValues: 1 a
     * consumable in the layout of textureData[11], 5 a piece of equipment in that of
     * textureData[13]) and its count; equipment has its slot (values[14], the index into
     * GameMenu.menuItems) and the look the role shows with it.
     */
    static final class Item {
        final String key;
        final String name;
        final int kind;
        int count;
        final int slot;
        final int look;

        Item(String key, String name, int kind, int count, int slot) {
            this.key = key;
            this.name = name;
            this.kind = kind;
            this.count = count;
            this.slot = slot;
            look = kind == 1 ? 0 : 1;
        }

        /**
         * The record: i code, S name, b icon, b, i, i, i, b, S, S, b colour (values[0] to [10]);
         * kind 1 then b cooldown group, i cooldown ms (GameMenu.useQuickItem, setSlotCooldown);
         * kind 5 b, b, b, b slot, b, b, b (values[11] to [17]). The code, which a digit binding
         * keeps, is the good's number, else kind * 100 + look.
         */
        void writeRecord(Out out) {
            out.i(digits(key) ? Integer.parseInt(key) : kind * 100 + look).str(name).b(0).b(0).i(0).i(0).i(0).b(0).str("").str("").b(kind == 1 ? 0 : 2);
            if (kind == 1) {
                out.b(1).i(3000);
            } else {
                out.b(0).b(0).b(0).b(slot).b(0).b(0).b(0);
            }
        }
    }

    /** An offer on the exchange: its seller, the amount left and the unit price in hundredths. */
    static final class Offer {
        final int id;
        final Role seller;
        int amount;
        final int price;

        Offer(int id, Role seller, int amount, int price) {
            this.id = id;
            this.seller = seller;
            this.amount = amount;
            this.price = price;
        }
    }

    /** A monster (team 2) or an NPC (another team): a unit of the unit table's template on a map. */
    static final class Unit {
        final int id;
        final String name;
        final int template;
        final int team;
        final int maxHp;
        final GameMap map;
        final int x;
        final int y;
        int level = 1;
        int hp;
        boolean stunned;

        Unit(int id, String name, int template, int team, int maxHp, GameMap map, int x, int y) {
            this.id = id;
            this.name = name;
            this.template = template;
            this.team = team;
            this.maxHp = maxHp;
            this.map = map;
            this.x = x;
            this.y = y;
            hp = maxHp;
        }
    }

    /** A map: cells 16 x 8 pixels (PathFinder.loadMap), one tile layer, collision 0 = free. */
    static final class GameMap {
        final String key;
        final String title;
        final int number;
        final int columns;
        final int rows;
        final int tileSprite;
        final byte[] collision;
        final int spawnX;
        final int spawnY;

        GameMap(String key, String title, int number, int columns, int rows, int tileSprite) {
            this.key = key;
            this.title = title;
            this.number = number;
            this.columns = columns;
            this.rows = rows;
            this.tileSprite = tileSprite;
            collision = new byte[columns * rows];
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    if (row == 0 || column == 0 || row == rows - 1 || column == columns - 1) {
                        collision[row * columns + column] = 1;
                    }
                }
            }
            spawnX = columns / 2 * 16 + 8;
            spawnY = rows / 2 * 8 + 4;
        }

        boolean isFree(int x, int y) {
            int column = x >> 4;
            int row = y >> 3;
            return x >= 0 && y >= 0 && column < columns && row < rows && collision[row * columns + column] == 0;
        }
    }

    // ---- bytes ----

    /** Writes the client's fields big-endian: b, s, i, S (u16 + UTF-8), B (u32 + bytes). */
    static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out b(int value) {
            bytes.write(value);
            return this;
        }

        Out s(int value) {
            return b(value >> 8).b(value);
        }

        Out i(int value) {
            return s(value >> 16).s(value);
        }

        Out str(String text) {
            byte[] utf8;
            try {
                utf8 = text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e.toString());
            }
            return s(utf8.length).raw(utf8);
        }

        Out block(byte[] data) {
            return i(data.length).raw(data);
        }

        Out raw(byte[] data) {
            bytes.write(data, 0, data.length);
            return this;
        }

        byte[] toBytes() {
            return bytes.toByteArray();
        }
    }

    /** Reads the client's fields in order; a short payload throws, and the request is dropped. */
    static final class In {
        private final byte[] data;
        private int offset;

        In(byte[] data) {
            this.data = data;
        }

        int b() {
            return data[offset++];
        }

        int s() {
            return (short) (((b() & 0xff) << 8) | (b() & 0xff));
        }

        int i() {
            return (s() << 16) | (s() & 0xffff);
        }

        String str() {
            int length = s() & 0xffff;
            if (offset + length > data.length) {
                throw new ArrayIndexOutOfBoundsException("string past the payload");
            }
            try {
                String text = new String(data, offset, length, "UTF-8");
                offset += length;
                return text;
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e.toString());
            }
        }
    }
}
