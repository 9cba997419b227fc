/*
 * Builds a data-entry form from a layout table and writes the entered values back into shared game
 * state. The constructor reads the rows of GameCanvas.pathData for the form type and creates text
 * fields, labels, choice groups, commands and picker items, then fills them in from GameFlow,
 * MenuScreen2, MenuScreen and MenuScreen3. commandAction picks its branch by matching the command label against
 * localized strings. It checks the fields for the form type, stores accepted values or sends a
 * packet, and closes through dismissPicker. Form types 7 and 8 are message editors:
 * itemStateChanged keeps the static editText, caret values and marker triples in step as the user
 * types. Editor state lives in static fields, so it carries over from one form instance to the
 * next, and a new editor replaces instance.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Registers itself as both the item-state listener and the command listener in its constructor, so
 * every item edit and every command press on the form comes back to this class.
 */
public final class EditForm extends Form implements CommandListener, ItemStateListener, ScriptTable {
    /**
     * Index into GameCanvas.pathData that selects both the layout rows and the validation and commit
     * branches. It is set once in the constructor and never changes.
     */
    private int formType;
    /**
     * Items in the order they were created, which can differ from their positions on the form.
     * Some text fields are added here without being appended to the form, and skipped choice
     * groups and thumbnails are left out. Every elementAt index below counts from this order, so
     * adding or removing a layout row shifts the index of every later field.
     */
    private Vector fields = new Vector(3);
    /**
     * Scratch reference used while items are built. It is static, so it holds the last item made
     * by any form.
     */
    private static Item currentItem;
    /**
     * Holds the last choice group built by any EditForm instance. itemStateChanged and the send
     * and repeat commands read it, so they always act on the group of the most recently built
     * form.
     */
    private static ChoiceGroup choiceGroup;
    /**
     * Created by a type-5 layout row but not appended; the command labelled with string 463
     * inserts it into the form. dismissPicker sets it back to null, so only a form built again can
     * show it.
     */
    private static LevelGridItem pickerItem;
    /**
     * Set only for form types 7 and 8, so it points at the most recently opened message editor.
     */
    public static EditForm instance;
    /**
     * Each row is a list of string ids. Column 3 of a type-4 layout row picks the row, and the
     * row's length (6, 3 or 5) sets how many entries the choice group gets.
     */
    private static short[][] choiceOptions = {{452, 455, 453, 456, 454, 457}, {1278, 1279, 1280}, {1281, 1282, 1283, 1284, 1285}};
    /**
     * Collects the error texts from one OK press. It is reset at the start of each validation pass
     * and shown in an alert when validation fails.
     */
    private String errorMessage = "";
    /**
     * Length of editText after the previous state change. itemStateChanged compares it with the
     * new length to tell a deletion from an insertion from a plain caret move.
     */
    static int lastLength;
    /**
     * Message text shared by editor forms and command handlers. Null means no text is saved; it is
     * cleared after sending or cancelling.
     */
    static String editText;
    // Three marked ranges in the message text, stored as (start, length, unused) triples.
    static int[] markers = new int[9];
    /**
     * Caret position read at the latest state change. It may be moved to the start or end of a
     * marked range before being stored into lastCaret.
     */
    private static int caretPos;
    /**
     * Caret position after the previous change, used to tell whether the caret moved left or right
     * across a marked range.
     */
    private static int lastCaret;

    /**
     * Builds and fills in all items first, then attaches the listeners, so building the items does
     * not go through itemStateChanged.
     */
    public EditForm(String title, int index) {
        super(title);
        this.formType = index;
        this.buildItems();
        this.setItemStateListener(this);
        MenuController.resetGraphicsColor(-1);
        this.setCommandListener(this);
        // Only the two message editor types become the shared instance; other form types leave it
        // pointing at the last editor that was built.
        if (this.formType == 7 || this.formType == 8) {
            instance = this;
        }
    }

    /**
     * Walks the rows of GameCanvas.pathData[formType]. Column 0 of each row chooses the kind of element
     * and columns 1 to 3 give its parameters. A second switch then fills the created fields from
     * stored state by their index in fields. For example, a row {0, id, 20, 0} creates a TextField
     * labelled with string id, with a maximum size of 20 and constraints 0.
     */
    private void buildItems() {
        int index = this.formType;
        EditForm form = this;
        for (int i = 0; i < GameCanvas.pathData[index].length; ++i) {
            switch (EditForm.getFormValue(index, i, 0)) {
                case 2: {
                    // Focuses the form item at the position given in column 1. That position must
                    // already exist on the form, so such a row has to come after the item it
                    // points at.
                    Display2.display.setCurrentItem(form.get(EditForm.getFormValue(index, i, 1)));
                    break;
                }
                case 0: {
                    // Column 1 is the label string id, column 2 the maximum size and column 3 the
                    // TextField constraints.
                    currentItem = new TextField(GameUi.getText(EditForm.getFormValue(index, i, 1)), "", EditForm.getFormValue(index, i, 2), EditForm.getFormValue(index, i, 3));
                    // On screens 12, 47, 32 and 33, current or previous, the field labelled with
                    // string 460 stays off the visible form unless chatChannel is 1. It is still
                    // added to fields, so later indices stay stable and itemStateChanged can
                    // insert it at position 0 when channel 1 is chosen.
                    if (!((GameCanvas.currentState == 12 || GameCanvas.currentState == 47 || GameCanvas.currentState == 32 || GameCanvas.currentState == 33 || GameCanvas.previousState == 12 || GameCanvas.previousState == 47 || GameCanvas.previousState == 32 || GameCanvas.previousState == 33) && currentItem.getLabel().equals(GameUi.getText(460)) && MenuScreen2.selectedGroup != 1)) {
                        form.append(currentItem);
                    }
                    form.fields.addElement(currentItem);
                    break;
                }
                // Column 1 chooses the command type. 0 adds an OK command (type 4) with priority
                // 1, 1 adds a BACK command (type 2) with priority 0, and any other value adds
                // nothing. The label comes from column 2, and commandAction tells commands apart
                // by that label alone.
                case 1: {
                    if (EditForm.getFormValue(index, i, 1) == 0) {
                        form.addCommand(new Command(GameUi.getText(EditForm.getFormValue(index, i, 2)), 4, 1));
                        break;
                    }
                    if (EditForm.getFormValue(index, i, 1) != 1) break;
                    form.addCommand(new Command(GameUi.getText(EditForm.getFormValue(index, i, 2)), 2, 0));
                    break;
                }
                case 3: {
                    // A read-only item with an empty label showing the text of string column 1.
                    // The fill-in switch below may later replace its text or label.
                    currentItem = new StringItem("", GameUi.getText(EditForm.getFormValue(index, i, 1)));
                    form.append(currentItem);
                    form.fields.addElement(currentItem);
                    break;
                }
                case 4: {
                    int source;
                    MenuController.resetGraphicsColor(-1);
                    // Column 2 is the choice type passed to ChoiceGroup and column 3 chooses where
                    // the entries come from: 0 to 2 pick a row of choiceOptions, 3 the game
                    // options and 4 the server list.
                    choiceGroup = new ChoiceGroup(GameUi.getText(EditForm.getFormValue(index, i, 1)), EditForm.getFormValue(index, i, 2));
                    switch (source = EditForm.getFormValue(index, i, 3)) {
                        case 0:
                        case 1:
                        case 2: {
                            // One selection flag per option. The whole array is applied at once
                            // with setSelectedFlags.
                            boolean[] selected = new boolean[EditForm.choiceOptions[EditForm.getFormValue(index, i, 3)].length];
                            // A chatChannel of 0 is replaced with 4 here, so the first time a
                            // channel group is built the fourth option is preselected.
                            if (MenuScreen2.selectedGroup == 0) {
                                MenuScreen2.selectedGroup = 4;
                            }
                            int len = EditForm.choiceOptions[EditForm.getFormValue(index, i, 3)].length;
                            for (int optionIndex = 0; optionIndex < len; ++optionIndex) {
                                choiceGroup.append(GameUi.getText(EditForm.choiceOptions[source][optionIndex]), null);
                                // Form 23 always preselects the first option. Other forms
                                // preselect the option whose one-based position equals
                                // chatChannel; for example, chatChannel 4 selects index 3.
                                if (index == 23) {
                                    if (optionIndex == 0) {
                                        selected[optionIndex] = true;
                                        continue;
                                    }
                                    selected[optionIndex] = false;
                                    continue;
                                }
                                if (optionIndex + 1 == MenuScreen2.selectedGroup) {
                                    selected[optionIndex] = true;
                                    continue;
                                }
                                selected[optionIndex] = false;
                            }
                            choiceGroup.setSelectedFlags(selected);
                            break;
                        }
                        case 3: {
                            // A null optionNames leaves the group empty, and the size check below
                            // then keeps it off the form and out of fields.
                            if (MenuScreen2.labelTexts == null) break;
                            int len = MenuScreen2.labelTexts.length;
                            for (int labelIndex = 0; labelIndex < len; ++labelIndex) {
                                choiceGroup.append(MenuScreen2.labelTexts[labelIndex], null);
                            }
                            choiceGroup.setSelectedFlags(MenuScreen2.checkedFlags);
                            break;
                        }
                        case 4: {
                            // Skips building when there are no server names. The group then stays
                            // empty and is not added.
                            if (GameFlow.accountNames == null || GameFlow.accountNames.length <= 0) break;
                            boolean noMatch = true;
                            int len = GameFlow.accountNames.length;
                            for (int serverIndex = 0; serverIndex < len; ++serverIndex) {
                                // Form 1 lists every server and form 0 lists only servers whose
                                // state is 0. A selection is made only for form 1, where every
                                // server is appended, so the loop index serverIndex matches the list
                                // position.
                                if (index == 1 || index == 0 && GameFlow.accountFlags[serverIndex] == 0) {
                                    choiceGroup.append(GameFlow.accountNames[serverIndex], null);
                                }
                                if (index != 1 || GameFlow.accountTypes[serverIndex] != GameFlow.maxAccounts) continue;
                                choiceGroup.setSelectedIndex(serverIndex, true);
                                noMatch = false;
                            }
                            // noMatch stays true when no server code matched selectedCode. In that case
                            // the first entry is selected.
                            if (noMatch == false) break;
                            choiceGroup.setSelectedIndex(0, true);
                            break;
                        }
                    }
                    // Empty groups are dropped from both the form and fields, so any later field
                    // index in this layout shifts down by one.
                    if (choiceGroup.size() <= 0) break;
                    form.append(choiceGroup);
                    form.fields.addElement(choiceGroup);
                    break;
                }
                case 5: {
                    // The picker is only created and stored here, not appended; the command
                    // labelled with string 463 inserts it later. Layout value 3 centres it
                    // horizontally.
                    pickerItem = new LevelGridItem(GameUi.getText(2042), Display2.display);
                    pickerItem.setLayout(3);
                    break;
                }
                case 6: {
                    // The thumbnail goes on the form but not into fields, so it never counts
                    // toward field indices.
                    ThumbnailItem item = new ThumbnailItem(form, GameUi.getText(2099));
                    item.setLayout(3);
                    form.append(item);
                }
            }
        }
        // Fill-in pass by form type. The fixed field indices below assume the layout rows for that
        // form built items in exactly this order.
        switch (this.formType) {
            case 0: {
                // Fills in the draft user name and puts the draft password into both password
                // fields, so the matching check passes if the user changes nothing. This only
                // happens once a login name and password are already stored.
                if (GameFlow.userName == null || GameFlow.password == null) break;
                ((TextField)form.fields.elementAt(0)).setString(GameFlow.draftPrompt);
                ((TextField)form.fields.elementAt(1)).setString(GameFlow.draftPass);
                ((TextField)form.fields.elementAt(2)).setString(GameFlow.draftPass);
                break;
            }
            case 1: {
                // Fills in the stored login name and password, again only when both are already
                // known.
                if (GameFlow.userName == null || GameFlow.password == null) break;
                ((TextField)form.fields.elementAt(0)).setString(GameFlow.userName);
                ((TextField)form.fields.elementAt(1)).setString(GameFlow.password);
                break;
            }
            case 2: {
                ((TextField)form.fields.elementAt(0)).setString(GameFlow.selectedName);
                break;
            }
            case 3: {
                // settings[2] holds a handle into text table 4 that getText turns back into a
                // string. A null result leaves the field empty. GameCanvas.currentMenuLabel serves only
                // as scratch here.
                GameCanvas.currentMenuLabel = Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[2]);
                if (GameCanvas.currentMenuLabel == null) break;
                ((TextField)form.fields.elementAt(0)).setString(GameCanvas.currentMenuLabel);
                break;
            }
            case 4: {
                GameCanvas.currentMenuLabel = Display2.getTable(4).get(MenuScreen2.menuCodeBuffer[4]);
                if (GameCanvas.currentMenuLabel == null) break;
                ((TextField)form.fields.elementAt(0)).setString(GameCanvas.currentMenuLabel);
                break;
            }
            case 5: {
                // settings[14] packs two numbers as a*100+b. For example, 1205 puts 12 in field 1
                // and 5 in field 2. Each part that is zero leaves its field blank, and the commit
                // branch packs the same way.
                if (MenuScreen2.menuCodeBuffer[12] > 0) {
                    ((TextField)form.fields.elementAt(0)).setString(String.valueOf(MenuScreen2.menuCodeBuffer[12]).toString() + "");
                }
                if (MenuScreen2.menuCodeBuffer[14] / 100 > 0) {
                    ((TextField)form.fields.elementAt(1)).setString(String.valueOf(MenuScreen2.menuCodeBuffer[14] / 100).toString() + "");
                }
                if (MenuScreen2.menuCodeBuffer[14] % 100 <= 0) break;
                ((TextField)form.fields.elementAt(2)).setString(String.valueOf(MenuScreen2.menuCodeBuffer[14] % 100).toString() + "");
                break;
            }
            case 7:
            case 8: {
                // On screen 48 (the broadcast editor, always entered from chat 47) and outside the
                // chat screens 47, 12, 32, 33, 56, 72 and 34, only screen 48 restores the saved
                // message, and it goes into field 0. Otherwise the fields stay as built.
                if (GameCanvas.currentState == 48 || GameCanvas.previousState != 47 && GameCanvas.currentState != 47 && GameCanvas.previousState != 12 && GameCanvas.currentState != 12 && GameCanvas.previousState != 32 && GameCanvas.currentState != 32 && GameCanvas.previousState != 33 && GameCanvas.currentState != 33 && GameCanvas.previousState != 56 && GameCanvas.currentState != 56 && GameCanvas.previousState != 72 && GameCanvas.previousState != 34 && GameCanvas.currentState != 34) {
                    if (GameCanvas.previousState != 48 && GameCanvas.currentState != 48 || editText == null) break;
                    ((TextField)form.fields.elementAt(0)).setString(editText);
                    lastCaret = ((TextField)form.fields.elementAt(0)).getCaretPosition();
                    break;
                }
                // On chat screens, field 0 is the recipient and field 1 the message. The recipient
                // is only filled in for private channel 1.
                if (MenuScreen2.pendingText != null && MenuScreen2.selectedGroup == 1) {
                    ((TextField)form.fields.elementAt(0)).setString(MenuScreen2.pendingText);
                }
                if (editText != null) {
                    ((TextField)form.fields.elementAt(1)).setString(editText);
                }
                // Focus starts on the recipient when channel 1 is active and the recipient was
                // edited before; otherwise it starts on the message.
                if (MenuScreen2.selectedGroup == 1 && MenuScreen2.confirmIndex == 1) {
                    Display2.display.setCurrentItem((TextField)form.fields.elementAt(0));
                } else {
                    Display2.display.setCurrentItem((TextField)form.fields.elementAt(1));
                }
                // Seeds lastCaret so the first caret move in itemStateChanged has a direction to
                // compare against.
                lastCaret = ((TextField)form.fields.elementAt(1)).getCaretPosition();
                break;
            }
            case 9: {
                // A new guild has no name yet (nameText null); MicroEmulator's setString takes no null.
                ((TextField)form.fields.elementAt(0)).setString(MenuScreen2.nameText == null ? "" : MenuScreen2.nameText);
                ((TextField)form.fields.elementAt(1)).setString(MenuScreen2.hintText);
                // Field 2 is a label item. Every "x" in its label becomes 5 and every "y" becomes
                // 15.
                StringItem labelItem = (StringItem)form.fields.elementAt(2);
                String label = labelItem.getLabel();
                label = GameUi.replaceAll(label, "x", String.valueOf(5));
                label = GameUi.replaceAll(label, "y", String.valueOf(15));
                labelItem.setLabel(label);
                break;
            }
            case 10: {
                ((TextField)form.fields.elementAt(0)).setString(MenuScreen2.hintText);
                break;
            }
            case 11: {
                ((TextField)form.fields.elementAt(0)).setString(MenuScreen2.hintText);
                break;
            }
            case 12: {
                // MenuScreen.recordFields[0] and [5] are handles into text table 4. Either one fills
                // its field only when getText resolves it.
                GameCanvas.currentMenuLabel = Display2.getTable(4).get(MenuScreen.recordFields[0]);
                if (GameCanvas.currentMenuLabel != null) {
                    ((TextField)form.fields.elementAt(0)).setString(GameCanvas.currentMenuLabel);
                }
                if ((GameCanvas.currentMenuLabel = Display2.getTable(4).get(MenuScreen.recordFields[5])) == null) break;
                ((TextField)form.fields.elementAt(1)).setString(GameCanvas.currentMenuLabel);
                break;
            }
            // Field 1 shows string 491 followed by recordFields[4]. The commit branch reads it
            // back after that prefix.
            // Fields 4, 2 and 3 show values 1, 2 and 3, and any value of zero or less shows as
            // blank.
            case 13: {
                ((StringItem)form.fields.elementAt(0)).setText(new StringBuffer().append(GameUi.getText(1151)).append(":").append(MenuScreen.listingTitle).toString());
                ((StringItem)form.fields.elementAt(1)).setText(new StringBuffer().append(GameUi.getText(491)).append(MenuScreen.recordFields[4]).append("").toString());
                ((TextField)form.fields.elementAt(4)).setString(MenuScreen.recordFields[1] <= 0 ? "" : new StringBuffer().append("").append(MenuScreen.recordFields[1]).toString());
                ((TextField)form.fields.elementAt(2)).setString(MenuScreen.recordFields[2] <= 0 ? "" : new StringBuffer().append("").append(MenuScreen.recordFields[2]).toString());
                ((TextField)form.fields.elementAt(3)).setString(MenuScreen.recordFields[3] <= 0 ? "" : new StringBuffer().append("").append(MenuScreen.recordFields[3]).toString());
                break;
            }
            case 14: {
                // State 10 starts with no text (draftText null); MicroEmulator's setString takes no null.
                ((TextField)form.fields.elementAt(0)).setString(MenuScreen3.draftText == null ? "" : MenuScreen3.draftText);
                break;
            }
            case 17: {
                if (MenuScreen3.inputText == null) break;
                ((TextField)form.fields.elementAt(0)).setString(MenuScreen3.inputText);
                ((TextField)form.fields.elementAt(1)).setString(MenuScreen3.inputText);
                break;
            }
            case 18: {
                if (GameFlow.userName != null) {
                    ((TextField)form.fields.elementAt(0)).setString(GameFlow.userName);
                }
                if (GameFlow.passwordCheck == null) break;
                ((TextField)form.fields.elementAt(1)).setString(GameFlow.passwordCheck);
                break;
            }
            // MenuScreen.duration packs days*100+hours. For example, 305 shows 3 days and 5 hours.
            case 22: {
                ((TextField)form.fields.elementAt(0)).setString(String.valueOf(MenuScreen.duration / 100));
                ((TextField)form.fields.elementAt(1)).setString(String.valueOf(MenuScreen.duration % 100));
                break;
            }
            // Both choices are stored one-based, so 0 means nothing was chosen. In that case the
            // first option chosen in the build pass stays selected.
            case 23: {
                if (GameFlow.fullName != null) {
                    ((TextField)form.fields.elementAt(0)).setString(GameFlow.fullName);
                }
                if (GameFlow.occupationIndex != 0) {
                    ((ChoiceGroup)form.fields.elementAt(1)).setSelectedIndex(GameFlow.occupationIndex - 1, true);
                }
                if (GameFlow.idNumber != null) {
                    ((TextField)form.fields.elementAt(2)).setString(GameFlow.idNumber);
                }
                if (GameFlow.secondaryChoice != 0) {
                    ((ChoiceGroup)form.fields.elementAt(3)).setSelectedIndex(GameFlow.secondaryChoice - 1, true);
                }
                if (GameFlow.contactName == null) break;
                ((TextField)form.fields.elementAt(4)).setString(GameFlow.contactName);
                break;
            }
            case 26: {
                ((StringItem)form.fields.elementAt(1)).setText(new StringBuffer().append(GameUi.getText(1152)).append(":").append(MenuScreen2.priceText).toString());
                break;
            }
            case 27: {
                // The title may carry extra parts separated by "\b". The first part becomes the
                // title and part i becomes the text of fields[i]. For example, "T\bA\bB" gives the
                // title "T" and puts "A" and "B" in fields 1 and 2.
                String[] parts = GameUi.splitString(this.getTitle(), "\b");
                this.setTitle(parts[0]);
                int len = parts.length;
                for (int i = 1; i < len; ++i) {
                    ((StringItem)form.fields.elementAt(i - 1 + 1)).setText(parts[i]);
                }
                break;
            }
            case 30: {
                // Adds one TextField per option, labelled "label(name)", with a maximum size of 6
                // and constraints 0. The commit branch reads fields 0 to len-1 as these fields,
                // which only lines up when the layout rows create no fields of their own.
                int len = MenuScreen2.labelTexts.length;
                for (int j = 0; j < len; ++j) {
                    currentItem = new TextField(new StringBuffer().append(MenuScreen2.valueTexts[j]).append("(").append(MenuScreen2.labelTexts[j]).append(")").toString(), "", 6, 0);
                    form.append(currentItem);
                    form.fields.addElement(currentItem);
                }
                break;
            }
            case 34: {
                // Fills the only referenced field with the next hint text from MenuScreen2.
                String hint = MenuScreen2.nextHint();
                ((TextField)form.fields.elementAt(0)).setString(hint);
            }
        }
    }

    /**
     * Returns column index of row item of layout form. A negative form returns 0 without reading
     * the table. An item past the end of the rows is reported through GameCanvas.logError.
     */
    private static short getFormValue(int form, int item, int index) {
        if (form < 0) {
            return 0;
        }
        try {
            if (item >= GameCanvas.pathData[form].length) {
                throw new Exception(new StringBuffer().append("Exception : out of FORM range. FORM - ").append(form).toString());
            }
        } catch (Exception e) {
            GameCanvas.logError("", e);
        }
        return GameCanvas.pathData[form][item][index];
    }

    /**
     * Gives the text used for emptiness checks and for finding items. Text fields and label items
     * give their trimmed contents, while choice groups and pickers give only their label, so
     * indexOfItem finds those by label.
     */
    private static String getItemText(Item item) {
        if (item instanceof TextField) {
            return ((TextField)item).getString().trim();
        }
        if (item instanceof StringItem) {
            return ((StringItem)item).getText().trim();
        }
        if (item instanceof ChoiceGroup) {
            return ((ChoiceGroup)item).getLabel();
        }
        if (item instanceof LevelGridItem) {
            return ((LevelGridItem)item).getLabel();
        }
        return "";
    }

    /**
     * Reads by position in fields, so it also works for a field that is not on the visible form.
     */
    private String getFieldText(int index) {
        return EditForm.getItemText((Item)this.fields.elementAt(index));
    }

    /**
     * Searches visible form positions rather than fields, and returns the first item whose
     * getItemText equals text, or -1 if none does. The callers pass labels, for example string
     * 2042 for the picker and 450 for the channel group.
     */
    private int indexOfItem(String text) {
        for (int i = 0; i < this.size(); ++i) {
            if (!EditForm.getItemText(this.get(i)).equals(text)) continue;
            return i;
        }
        return -1;
    }

    /**
     * Only the two message editors respond. The field labelled 461 keeps the marker triples in
     * step with each edit, the field labelled 460 marks the recipient as edited, and the group
     * labelled 450 switches the channel and shows or hides the recipient field.
     */
    public final void itemStateChanged(Item item) {
        if (this.formType == 7 || this.formType == 8) {
            if (item.getLabel().equals(GameUi.getText(461))) {
                // Distance that markers after the caret move left when a deletion misses every
                // range. A hit on a range replaces it with that range's length.
                int index = 1;
                TextField tf = (TextField)item;
                caretPos = tf.getCaretPosition();
                editText = tf.getString();
                if (lastLength > editText.length()) {
                    // Text got shorter: a deletion inside a marked range removes the whole range.
                    for (int j = 0; j < 3; ++j) {
                        // A deletion counts as hitting triple j when the caret lands in [start,
                        // start+length). For example, a range starting at 4 with length 3 covers
                        // positions 4 to 6, so a backspace that leaves the caret at 5 hits it.
                        if (caretPos < markers[j * 3] || caretPos >= markers[j * 3] + markers[j * 3 + 1]) continue;
                        // The edit is taken to have removed one character already, so length-1
                        // more are deleted from the range start to drop the whole range. The
                        // triple is then zeroed and the caret placed at the old start.
                        tf.delete(markers[j * 3], markers[j * 3 + 1] - 1);
                        index = markers[j * 3 + 1];
                        caretPos = markers[j * 3];
                        EditForm.markers[j * 3 + 1] = 0;
                        EditForm.markers[j * 3] = 0;
                        // Removing a range also frees attachment slot j. On the chat screens it
                        // uses the shared list, and on screen 48 it uses the per-group list of
                        // MenuController.selectedGroup, whose count drops by one.
                        if (GameCanvas.currentState == 47 || GameCanvas.currentState == 12 || GameCanvas.currentState == 32 || GameCanvas.currentState == 33) {
                            MenuScreen2._flags--;
                            MenuScreen2.labels[j] = null;
                        } else if (GameCanvas.currentState == 48) {
                            MenuScreen2.slotValues[MenuController.selectedGroup]--;
                            MenuScreen2.slotEntryNames[MenuController.selectedGroup][j] = null;
                        }
                        break;
                    }
                    // Ranges that start after the caret move left by index. For example, deleting
                    // a 3-character range at 4 moves a range at 10 to 7, and a plain one-character
                    // delete moves it to 9.
                    for (int j = 0; j < 3; ++j) {
                        if (caretPos >= markers[j * 3]) continue;
                        EditForm.markers[j * 3] = EditForm.markers[j * 3] - index;
                    }
                } else if (lastLength < editText.length()) {
                    // Text got longer: typing inside a marked range is undone.
                    int nbMarkedUp = editText.length() - lastLength;
                    int k = 0;
                    while (k < 3) {
                        // The caret sits after the new characters, so the range bounds are shifted
                        // by the same count before comparing. Text typed strictly inside a range
                        // is deleted again. The method then returns without touching lastLength,
                        // which still equals the restored length.
                        if (caretPos > markers[k * 3] + nbMarkedUp && caretPos < markers[k * 3] + markers[k * 3 + 1] + nbMarkedUp) {
                            tf.delete(caretPos - nbMarkedUp, nbMarkedUp);
                            lastCaret = caretPos;
                            editText = tf.getString();
                            return;
                        }
                        ++k;
                    }
                    // Ranges starting at or after the insertion point move right by the added
                    // count. For example, inserting 2 characters that leave the caret at 5 moves a
                    // range at 6 to 8, while a range at 1 stays because 5 > 3.
                    for (k = 0; k < 3; ++k) {
                        if (caretPos > markers[k * 3] + nbMarkedUp) continue;
                        EditForm.markers[k * 3] = EditForm.markers[k * 3] + nbMarkedUp;
                    }
                } else {
                    // Caret moved: skip over marked ranges.
                    for (int j = 0; j < 3; ++j) {
                        // A caret strictly inside a range jumps to the range start when it moved
                        // left of lastCaret and to its end when it moved right, so each range acts
                        // like a single character.
                        if (caretPos <= markers[j * 3] || caretPos >= markers[j * 3] + markers[j * 3 + 1]) continue;
                        caretPos = caretPos < lastCaret ? markers[j * 3] : markers[j * 3] + markers[j * 3 + 1];
                    }
                }
                lastCaret = caretPos;
                // Stores the new length as the baseline for the next change; a null text counts as
                // length 0.
                if (editText == null) {
                    lastLength = 0;
                    return;
                }
                lastLength = editText.length();
                return;
            }
            if (item.getLabel().equals(GameUi.getText(460))) {
                // Any edit of the recipient field makes the send command use MenuScreen2.pendingText
                // instead of defaultRecipient.
                MenuScreen2.confirmIndex = 1;
                return;
            }
            if (item.getLabel().equals(GameUi.getText(450))) {
                // chatChannel is the one-based selected index. Switching to channel 1 puts the
                // recipient field (fields[0]) back at the top and focuses it. Switching away
                // removes it and focuses the group, and the checks on item 0's label keep both
                // steps from running twice.
                MenuScreen2.selectedGroup = choiceGroup.getSelectedIndex() + 1;
                if (MenuScreen2.selectedGroup == 1 && !this.get(0).getLabel().equals(GameUi.getText(460))) {
                    this.insert(0, (TextField)this.fields.elementAt(0));
                    MenuScreen2.confirmIndex = 1;
                    Display2.display.setCurrentItem((TextField)this.fields.elementAt(0));
                    return;
                }
                if (MenuScreen2.selectedGroup != 1 && this.get(0).getLabel().equals(GameUi.getText(460))) {
                    this.delete(0);
                    Display2.display.setCurrentItem(choiceGroup);
                    return;
                }
            }
        }
    }

    /**
     * Returns to the screen kept by the app canvas and drops the picker. Nearly every closing path
     * calls this, so once it runs only a form built again can show a picker.
     */
    private static void dismissPicker() {
        ((GameCanvas)cMIDlet.canvas).restoreScreen();
        if (pickerItem != null) {
            pickerItem = null;
        }
    }

    /**
     * Chooses a branch by matching the command label against localized strings: 9 checks and
     * commits, 10 cancels, and the other labels handle actions for particular form types. Each
     * branch returns, so only the first matching label runs.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            int selectedIndex;
            if (command.getLabel().equals(GameUi.getText(9))) {
                EditForm form = this;
                // Becomes false at the first failed rule. The checks keep running so that
                // errorMessage can list every problem together.
                boolean valid = true;
                form.errorMessage = "";
                // Most checks append their message to errorMessage, and the whole text is shown in
                // one alert if any check failed. Form types without a case here are always
                // accepted.
                switch (form.formType) {
                    case 0: {
                        // Registration rules: the name and password are required, field 2 must
                        // equal the password, the name must be 6 to 11 bytes and the password 6 to
                        // 10 bytes, and both may hold only ASCII letters and digits.
                        if (form.getFieldText(0).equals("")) {
                            form.errorMessage = GameUi.getText(156);
                            valid = false;
                        }
                        if (form.getFieldText(1).equals("")) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(158)).toString();
                            valid = false;
                        }
                        if (!form.getFieldText(1).equals(form.getFieldText(2))) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(159)).toString();
                            valid = false;
                        }
                        // Lengths come from getByteLength. For example, a 4-character name with
                        // two characters above U+0080 counts as 6 bytes and meets the minimum.
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) > 11 || EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) < 6 || EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim()) > 10 || EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim()) < 6) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(161)).toString();
                            valid = false;
                        }
                        // Mask 0x111 sets bit 0x10, which allows letters, and also bits of 0x101,
                        // which allow digits. So only letters and digits pass.
                        if (EditForm.isValidChars(((TextField)form.fields.elementAt(0)).getString().trim(), 0x111) && EditForm.isValidChars(((TextField)form.fields.elementAt(1)).getString().trim(), 0x111)) break;
                        form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(162)).toString();
                        valid = false;
                        break;
                    }
                    case 1: {
                        if (form.getFieldText(0).equals("")) {
                            form.errorMessage = GameUi.getText(156);
                            valid = false;
                        }
                        if (form.getFieldText(1).equals("")) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(158)).toString();
                            valid = false;
                        }
                        // Login is looser than registration: the name must be at least 1 byte and
                        // the password at least 6. Which message a failure shows depends on
                        // GameFlow.channelId.
                        int nameLength = EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim());
                        int passLength = EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim());
                        if (nameLength >= 1 && passLength >= 6) break;
                        form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(GameFlow.channelId == 78 ? 1978 : 161)).toString();
                        valid = false;
                        break;
                    }
                    case 2: {
                        if (form.getFieldText(0).equals("")) {
                            form.errorMessage = GameUi.getText(156);
                            valid = false;
                        }
                        // Rejects a single field longer than 10 bytes; an empty field has already
                        // set errorMessage above.
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) <= 10) break;
                        form.errorMessage = GameUi.getText(252);
                        valid = false;
                        break;
                    }
                    case 18: {
                        // Field 0 must be 1 to 100 bytes. Fields 1 and 2 must be 6 to 50 bytes and
                        // hold only letters and digits, and field 3 must equal field 2. An empty
                        // field 1 replaces errorMessage rather than adding to it.
                        if (form.getFieldText(0).equals("")) {
                            form.errorMessage = GameUi.getText(156);
                            valid = false;
                        }
                        if (form.getFieldText(1).equals("")) {
                            form.errorMessage = GameUi.getText(158);
                            valid = false;
                        }
                        if (form.getFieldText(2).equals("")) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(158)).toString();
                            valid = false;
                        }
                        if (!form.getFieldText(2).equals(form.getFieldText(3))) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(159)).toString();
                            valid = false;
                        }
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) > 100 || EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) < 1 || EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim()) > 50 || EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim()) < 6 || EditForm.getByteLength(((TextField)form.fields.elementAt(2)).getString().trim()) > 50 || EditForm.getByteLength(((TextField)form.fields.elementAt(2)).getString().trim()) < 6) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(161)).toString();
                            valid = false;
                        }
                        if (EditForm.isValidChars(((TextField)form.fields.elementAt(1)).getString().trim(), 0x111) && EditForm.isValidChars(((TextField)form.fields.elementAt(2)).getString().trim(), 0x111)) break;
                        form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(186)).toString();
                        valid = false;
                        break;
                    }
                    case 15: {
                        // Both fields are required and may hold only ASCII letters and digits;
                        // there are no length limits here.
                        if (form.getFieldText(0).equals("")) {
                            form.errorMessage = GameUi.getText(157);
                            valid = false;
                        }
                        if (form.getFieldText(1).equals("")) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(158)).toString();
                            valid = false;
                        }
                        if (EditForm.isValidChars(((TextField)form.fields.elementAt(0)).getString().trim(), 0x111) && EditForm.isValidChars(((TextField)form.fields.elementAt(1)).getString().trim(), 0x111)) break;
                        form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(162)).toString();
                        valid = false;
                        break;
                    }
                    case 21: {
                        // One code of 3 to 6 bytes made of letters and digits.
                        if (form.getFieldText(0).equals("")) {
                            form.errorMessage = GameUi.getText(158);
                            valid = false;
                        }
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) > 6 || EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) < 3) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(1178)).toString();
                            valid = false;
                        }
                        if (EditForm.isValidChars(((TextField)form.fields.elementAt(0)).getString().trim(), 0x111)) break;
                        form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(186)).toString();
                        valid = false;
                        break;
                    }
                    case 19: {
                        // Two codes of 3 to 6 bytes that must match each other and hold only
                        // letters and digits.
                        if (form.getFieldText(0).equals("") || form.getFieldText(1).equals("")) {
                            form.errorMessage = GameUi.getText(158);
                            valid = false;
                        }
                        if (!form.getFieldText(0).equals(form.getFieldText(1))) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(159)).toString();
                            valid = false;
                        }
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) > 6 || EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) < 3 || EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim()) > 6 || EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim()) < 3) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(1178)).toString();
                            valid = false;
                        }
                        if (EditForm.isValidChars(((TextField)form.fields.elementAt(0)).getString().trim(), 0x111) && EditForm.isValidChars(((TextField)form.fields.elementAt(1)).getString().trim(), 0x111)) break;
                        form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(186)).toString();
                        valid = false;
                        break;
                    }
                    case 20: {
                        // Three codes of 3 to 6 bytes, each letters and digits only, and fields 1
                        // and 2 must match.
                        if (form.getFieldText(0).equals("") || form.getFieldText(1).equals("") || form.getFieldText(2).equals("")) {
                            form.errorMessage = GameUi.getText(158);
                            valid = false;
                        }
                        if (!form.getFieldText(1).equals(form.getFieldText(2))) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(159)).toString();
                            valid = false;
                        }
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) > 6 || EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) < 3 || EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim()) > 6 || EditForm.getByteLength(((TextField)form.fields.elementAt(1)).getString().trim()) < 3 || EditForm.getByteLength(((TextField)form.fields.elementAt(2)).getString().trim()) > 6 || EditForm.getByteLength(((TextField)form.fields.elementAt(2)).getString().trim()) < 3) {
                            form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(1178)).toString();
                            valid = false;
                        }
                        if (EditForm.isValidChars(((TextField)form.fields.elementAt(0)).getString().trim(), 0x111) && EditForm.isValidChars(((TextField)form.fields.elementAt(1)).getString().trim(), 0x111) && EditForm.isValidChars(((TextField)form.fields.elementAt(2)).getString().trim(), 0x111)) break;
                        form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(186)).toString();
                        valid = false;
                        break;
                    }
                    case 9: {
                        // Only the 10-byte limit on the title is checked here, so an empty title
                        // is accepted.
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) <= 10) break;
                        form.errorMessage = GameUi.getText(878);
                        valid = false;
                        break;
                    }
                    case 16: {
                        // The name is required and may be at most 10 bytes.
                        if (form.getFieldText(0).equals("")) {
                            form.errorMessage = GameUi.getText(247);
                            valid = false;
                        }
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) <= 10) break;
                        form.errorMessage = GameUi.getText(252);
                        valid = false;
                        break;
                    }
                    case 31:
                    case 32: {
                        // The text only has to be non-empty.
                        if (!form.getFieldText(0).equals("")) break;
                        form.errorMessage = GameUi.getText(247);
                        valid = false;
                        break;
                    }
                    case 3: {
                        // An empty text passes. Only text longer than 10 bytes is rejected.
                        if (EditForm.getByteLength(((TextField)form.fields.elementAt(0)).getString().trim()) <= 10) break;
                        form.errorMessage = GameUi.getText(252);
                        valid = false;
                        break;
                    }
                    case 27: {
                        // Mask 257 is 0x101, which allows digits but not letters, so only digit
                        // strings pass. An empty string also passes, and the commit branch then
                        // reads it as 0 and sends nothing.
                        if (EditForm.isValidChars(((TextField)form.fields.elementAt(0)).getString().trim(), 257)) break;
                        form.errorMessage = new StringBuffer().append(form.errorMessage).append(GameUi.getText(1935)).toString();
                        valid = false;
                        break;
                    }
                }
                // Commit branch: each case stores or sends the field values and then closes the
                // form.
                if (valid) {
                    switch (this.formType) {
                        case 0: {
                            // Stores the draft credentials. When the form has more than four
                            // fields, the selected server position maps through serverCodes to a
                            // code; otherwise the code is 0.
                            GameFlow.draftPrompt = ((TextField)this.fields.elementAt(0)).getString();
                            GameFlow.draftPass = ((TextField)this.fields.elementAt(1)).getString();
                            selectedIndex = 0;
                            if (this.fields.size() > 4) {
                                int selectedIndex2 = ((ChoiceGroup)this.fields.elementAt(4)).getSelectedIndex();
                                int pos = 0;
                                while (GameFlow.accountFlags[pos] != 0 || selectedIndex2-- > 0) {
                                    ++pos;
                                }
                                selectedIndex = GameFlow.accountTypes[pos];
                            }
                            GameFlow.maxAccounts = (byte)selectedIndex;
                            EditForm.dismissPicker();
                            MenuController.selectedGroup = 3;
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 1: {
                            // Credentials are replaced, and pending values cleared, only when the
                            // name, password or server code differs. Submitting identical values
                            // leaves the pending state as it was.
                            String currentName = ((TextField)this.fields.elementAt(0)).getString();
                            String curPass = ((TextField)this.fields.elementAt(1)).getString();
                            selectedIndex = 0;
                            if (this.fields.size() > 2) {
                                int groupIndex = ((ChoiceGroup)this.fields.elementAt(2)).getSelectedIndex();
                                selectedIndex = GameFlow.accountTypes[groupIndex];
                            }
                            boolean sameUser = currentName.equals(GameFlow.userName);
                            boolean samePass = curPass.equals(GameFlow.password);
                            boolean sameGroup = GameFlow.maxAccounts == selectedIndex;
                            if (!sameUser || !samePass || !sameGroup) {
                                GameFlow.userName = currentName;
                                GameFlow.password = curPass;
                                GameFlow.maxAccounts = (byte)selectedIndex;
                                GameFlow.selectedAccount = "";
                                GameFlow.selectedKey = "";
                            }
                            MenuController.selectedGroup = 3;
                            EditForm.dismissPicker();
                            ((Canvas)cMIDlet.canvas).repaint();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 2: {
                            GameFlow.selectedName = ((TextField)this.fields.elementAt(0)).getString();
                            // A request is sent only when attemptCount is 0. The count then rises,
                            // so further OK presses send nothing until attemptCount is back at 0.
                            // A blank text shows a hint instead of sending.
                            if (GameFlow.retryCount == 0) {
                                if (!GameUi.isNotBlank(GameFlow.selectedName)) {
                                    GameCanvas.queueHintDefault(GameUi.getText(247), 5000, 0);
                                } else {
                                    Display2.connection.processShort((short)103);
                                    ++GameFlow.retryCount;
                                    MenuController.showWaiting(37, GameUi.getText(37), 188);
                                }
                            }
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            GameCanvas.refreshDisplay();
                            break;
                        }
                        case 3: {
                            // storeText takes the old handle and returns the one to keep, which
                            // goes back into settings[2].
                            MenuScreen2.menuCodeBuffer[2] = Display2.getTable(4).put(MenuScreen2.menuCodeBuffer[2], ((TextField)this.fields.elementAt(0)).getString());
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 4: {
                            if (!this.getFieldText(0).equals("")) {
                                // Markers written "[\C]" are stored as "[\c]". An empty field
                                // stores handle 0 instead of saving any text.
                                MenuScreen2.menuCodeBuffer[4] = Display2.getTable(4).put(MenuScreen2.menuCodeBuffer[4], EditForm.replaceMarker(((TextField)this.fields.elementAt(0)).getString(), "C", "c"));
                            } else {
                                MenuScreen2.menuCodeBuffer[4] = 0;
                            }
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 5: {
                            // Rebuilds the packed settings[14] as field1*100+field2; for example,
                            // 12 and 5 give 1205. A negative value, or text that does not parse,
                            // calls MenuScreen2.showNotice. settings[13] is checked too, though this
                            // form does not edit it.
                            try {
                                if (!this.getFieldText(0).equals("")) {
                                    MenuScreen2.menuCodeBuffer[12] = Integer.parseInt(((TextField)this.fields.elementAt(0)).getString());
                                } else {
                                    MenuScreen2.menuCodeBuffer[12] = 0;
                                }
                                if (!this.getFieldText(1).equals("")) {
                                    MenuScreen2.menuCodeBuffer[14] = Integer.parseInt(((TextField)this.fields.elementAt(1)).getString()) * 100;
                                } else {
                                    MenuScreen2.menuCodeBuffer[14] = 0;
                                }
                                if (!this.getFieldText(2).equals("")) {
                                    MenuScreen2.menuCodeBuffer[14] = MenuScreen2.menuCodeBuffer[14] + Integer.parseInt(((TextField)this.fields.elementAt(2)).getString());
                                }
                                if (MenuScreen2.menuCodeBuffer[13] < 0 || MenuScreen2.menuCodeBuffer[12] < 0 || MenuScreen2.menuCodeBuffer[14] < 0) {
                                    MenuScreen2.showNotice();
                                }
                                EditForm.dismissPicker();
                                GameCanvas.repaintNeeded = true;
                                break;
                            }
                            catch (NumberFormatException e) {
                                EditForm.dismissPicker();
                                GameCanvas.repaintNeeded = true;
                                MenuScreen2.showNotice();
                                GameCanvas.logError("", e);
                                break;
                            }
                        }
                        case 6: {
                            // Builds the name packet and sends it with parameter 1 of the
                            // currently selected row. This branch calls restoreScreen directly, so
                            // pickerItem is not cleared.
                            ServerConnection.receiveCounter = MenuScreen2.getTextHandle(((TextField)this.fields.elementAt(0)).getString());
                            Display2.connection.processShort(MenuScreen2.entries2[MenuScreen2.selectedRow].getShort(1));
                            ((GameCanvas)cMIDlet.canvas).restoreScreen();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 9: {
                            // Stores the title and text, then clears and redraws the back buffer
                            // with the new text.
                            MenuScreen2.nameText = ((TextField)this.fields.elementAt(0)).getString();
                            MenuScreen2.hintText = ((TextField)this.fields.elementAt(1)).getString();
                            Display2.resetLines(GameCanvas.player2Text, 0, 0);
                            GameCanvas.selectFont();
                            Display2.wrapText(GameCanvas.player2Text, MenuScreen2.hintText, 124, 14, 20);
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 10: {
                            String text = ((TextField)this.fields.elementAt(0)).getString();
                            // Sends the current entry id with the text, or an empty string when
                            // the text is blank.
                            MenuScreen2.sendPair(MenuScreen2.getSelectedText(), GameUi.isNotBlank(text) ? text : "");
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 11: {
                            String text = ((TextField)this.fields.elementAt(0)).getString();
                            // Sends the text in lower case with tag 0; blank text becomes an empty
                            // string.
                            MenuScreen2.sendByteString((byte)0, GameUi.isNotBlank(text) ? text.toLowerCase() : "");
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 12: {
                            // A blank name shows an info message and restores the default name
                            // handle. Otherwise the name, and a non-blank keyword in lower case,
                            // are stored as new handles (storeText with -1). A search packet 2103
                            // goes out only when MenuScreen.sendOnEdit is set.
                            GameCanvas.currentMenuLabel = ((TextField)this.fields.elementAt(0)).getString().trim();
                            if (!GameUi.isNotBlank(GameCanvas.currentMenuLabel)) {
                                MenuController.showMessage(GameUi.getText(1168));
                                MenuScreen.recordFields[0] = MenuScreen.statusValues[0];
                            } else {
                                MenuScreen.recordFields[0] = Display2.getTable(4).put(-1, GameCanvas.currentMenuLabel);
                                GameCanvas.currentMenuLabel = ((TextField)this.fields.elementAt(1)).getString().trim();
                                if (GameUi.isNotBlank(GameCanvas.currentMenuLabel)) {
                                    MenuScreen.recordFields[5] = Display2.getTable(4).put(-1, GameCanvas.currentMenuLabel.toLowerCase());
                                }
                                if (MenuScreen.sendOnEdit) {
                                    ServerConnection.receiveCounter = MenuScreen.buildSearchPacket(Display2.getTable(4).get(MenuScreen.recordFields[0]), Display2.getTable(4).get(MenuScreen.recordFields[5]));
                                    Display2.connection.processShort((short)2103);
                                }
                            }
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 13: {
                            try {
                                // Field 1 is the price line built in buildItems. Its text after
                                // string 491 is parsed back into recordFields[4].
                                if (!this.getFieldText(1).equals("")) {
                                    String text = ((StringItem)this.fields.elementAt(1)).getText();
                                    MenuScreen.recordFields[4] = Integer.parseInt(text.substring(GameUi.getText(491).length()));
                                } else {
                                    MenuScreen.recordFields[4] = 0;
                                }
                                if (!this.getFieldText(4).equals("")) {
                                    MenuScreen.recordFields[1] = Integer.parseInt(((TextField)this.fields.elementAt(4)).getString());
                                } else {
                                    MenuScreen.recordFields[1] = 0;
                                }
                                if (!this.getFieldText(2).equals("")) {
                                    MenuScreen.recordFields[2] = Integer.parseInt(((TextField)this.fields.elementAt(2)).getString());
                                } else {
                                    MenuScreen.recordFields[2] = 0;
                                }
                                if (!this.getFieldText(3).equals("")) {
                                    MenuScreen.recordFields[3] = Integer.parseInt(((TextField)this.fields.elementAt(3)).getString());
                                } else {
                                    MenuScreen.recordFields[3] = 0;
                                }
                                // Any negative value resets the input. When all three quantities
                                // are zero the user sees a message instead. Otherwise the selected
                                // slot of the active list is looked up, and if it exists (not -1)
                                // its key (label) and the three values are encoded and sent as 2106.
                                if (MenuScreen.recordFields[4] >= 0 && MenuScreen.recordFields[1] >= 0 && MenuScreen.recordFields[2] >= 0 && MenuScreen.recordFields[3] >= 0) {
                                    if (MenuScreen.recordFields[1] == 0 && MenuScreen.recordFields[2] == 0 && MenuScreen.recordFields[3] == 0) {
                                        MenuController.showMessage(GameUi.getText(1166));
                                    } else if ((GameCanvas.hoverOffset = MenuScreen.activeList.order[MenuScreen.activeList.index]) != -1) {
                                        ServerConnection.receiveCounter = MenuScreen.encodeKey(MenuScreen.activeList.table[GameCanvas.hoverOffset].label, MenuScreen.recordFields[1], MenuScreen.recordFields[2], MenuScreen.recordFields[3]);
                                        Display2.connection.processShort((short)2106);
                                    }
                                } else {
                                    MenuScreen2.showNotice();
                                }
                            }
                            catch (NumberFormatException e) {
                                MenuScreen2.showNotice();
                                GameCanvas.logError("", e);
                            }
                            finally {
                                // Runs whether parsing worked or not, so the form always closes
                                // from this branch.
                                EditForm.dismissPicker();
                                GameCanvas.repaintNeeded = true;
                            }
                            break;
                        }
                        case 14: {
                            // Stores the motto and redraws it into the back buffer.
                            MenuScreen3.draftText = ((TextField)this.fields.elementAt(0)).getString();
                            Display2.resetLines(GameCanvas.player2Text, 0, 0);
                            GameCanvas.selectFont();
                            Display2.wrapText(GameCanvas.player2Text, MenuScreen3.draftText, 134, 14, 20);
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 15: {
                            // Stores both values as typed, without trimming; the checks above
                            // already limited them to letters and digits.
                            MenuScreen3.firstField = ((TextField)this.fields.elementAt(0)).getString();
                            MenuScreen3.secondField = ((TextField)this.fields.elementAt(1)).getString();
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 16: {
                            MenuScreen3.thirdField = ((TextField)this.fields.elementAt(0)).getString();
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 17: {
                            // These checks run here rather than in the validation pass, so a
                            // mistake only shows an info dialog and the form still closes.
                            // newPassword changes only when both fields are non-empty and equal.
                            // On screen 69 passwordState becomes 2 either way.
                            if (this.getFieldText(0).equals("")) {
                                MenuController.showMessage(GameUi.getText(822));
                            } else if (!this.getFieldText(0).equals(this.getFieldText(1))) {
                                MenuController.showMessage(GameUi.getText(818));
                            } else {
                                MenuScreen3.inputText = this.getFieldText(0);
                            }
                            if (GameCanvas.currentState == 69) {
                                GameFlow.rowCursor = 2;
                            }
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 18: {
                            // The confirmation in field 3 was only compared during validation;
                            // fields 0 to 2 are what gets stored.
                            GameFlow.userName = ((TextField)this.fields.elementAt(0)).getString();
                            GameFlow.passwordCheck = ((TextField)this.fields.elementAt(1)).getString();
                            GameFlow.newPassword = ((TextField)this.fields.elementAt(2)).getString();
                            EditForm.dismissPicker();
                            MenuController.selectedGroup = 4;
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 19: {
                            GameFlow.newPassword = ((TextField)this.fields.elementAt(0)).getString();
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 20: {
                            GameFlow.passwordCheck = ((TextField)this.fields.elementAt(0)).getString();
                            GameFlow.newPassword = ((TextField)this.fields.elementAt(1)).getString();
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 21: {
                            GameFlow.newPassword = ((TextField)this.fields.elementAt(0)).getString();
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 22: {
                            // Reverses the packing used in buildItems: days*100+hours. For
                            // example, 3 days and 5 hours give 305, and blank fields count as 0.
                            String days = ((TextField)this.fields.elementAt(0)).getString();
                            int dayCount = 0;
                            if (GameUi.isNotBlank(days)) {
                                dayCount = Integer.parseInt(days);
                            }
                            String hours = ((TextField)this.fields.elementAt(1)).getString();
                            int hourCount = 0;
                            if (GameUi.isNotBlank(hours)) {
                                hourCount = Integer.parseInt(hours);
                            }
                            MenuScreen.duration = dayCount * 100 + hourCount;
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 23: {
                            // Choices are stored one-based so that 0 keeps meaning "not chosen"
                            // when buildItems fills the form in; stage becomes 5.
                            GameFlow.fullName = ((TextField)this.fields.elementAt(0)).getString();
                            GameFlow.occupationIndex = ((ChoiceGroup)this.fields.elementAt(1)).getSelectedIndex() + 1;
                            GameFlow.idNumber = ((TextField)this.fields.elementAt(2)).getString();
                            GameFlow.secondaryChoice = ((ChoiceGroup)this.fields.elementAt(3)).getSelectedIndex() + 1;
                            GameFlow.contactName = ((TextField)this.fields.elementAt(4)).getString();
                            GameFlow.colCursor = 5;
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 24: {
                            try {
                                // A blank field stores 0. A negative value, or text that does not
                                // parse, calls resetInput, and the finally block closes the form
                                // in every case.
                                if (!this.getFieldText(0).equals("")) {
                                    MenuScreen2.attackStat = Integer.parseInt(((TextField)this.fields.elementAt(0)).getString());
                                } else {
                                    MenuScreen2.attackStat = 0;
                                }
                                if (MenuScreen2.attackStat < 0) {
                                    MenuScreen2.showNotice();
                                }
                            }
                            catch (NumberFormatException e) {
                                MenuScreen2.showNotice();
                                GameCanvas.logError("", e);
                            }
                            finally {
                                EditForm.dismissPicker();
                                GameCanvas.repaintNeeded = true;
                            }
                            break;
                        }
                        case 25: {
                            try {
                                if (!this.getFieldText(0).equals("")) {
                                    // Stores the two bounds separately, with blank as 0. Either
                                    // bound being negative, or text that does not parse, resets
                                    // the input.
                                    MenuScreen2.coinCount = Integer.parseInt(((TextField)this.fields.elementAt(0)).getString());
                                } else {
                                    MenuScreen2.coinCount = 0;
                                }
                                if (!this.getFieldText(1).equals("")) {
                                    MenuScreen2.speedLevel = Integer.parseInt(((TextField)this.fields.elementAt(1)).getString());
                                } else {
                                    MenuScreen2.speedLevel = 0;
                                }
                                if (MenuScreen2.coinCount < 0 || MenuScreen2.speedLevel < 0) {
                                    MenuScreen2.showNotice();
                                }
                            }
                            catch (NumberFormatException e) {
                                MenuScreen2.showNotice();
                                GameCanvas.logError("", e);
                            }
                            finally {
                                EditForm.dismissPicker();
                                GameCanvas.repaintNeeded = true;
                            }
                            break;
                        }
                        case 26: {
                            try {
                                // The unit price is column 2 of row GameMenu.scrollOffset in
                                // priceTable, whose rows are three wide. Amounts are split into
                                // /100 and %100 parts followed by unit strings 350 and 351. For
                                // example, quantity 3 at a price of 250 gives 750, shown as 7,
                                // then 350, then 50, then 351. The confirmation joins the
                                // quantity, the unit price and that total.
                                if (!this.getFieldText(0).equals("")) {
                                    MenuScreen2.sellPrice = Integer.parseInt(((TextField)this.fields.elementAt(0)).getString());
                                } else {
                                    MenuScreen2.sellPrice = 0;
                                }
                                if (MenuScreen2.sellPrice < 0) {
                                    MenuScreen2.showNotice();
                                } else {
                                    String priceText = GameUi.getText(1171);
                                    if ((GameCanvas.hoverOffset = MenuScreen2.sellPrice * MenuScreen2.damageTable[GameMenu.scrollOffset * 3 + 2]) / 100 > 0) {
                                        priceText = new StringBuffer().append(priceText).append(GameCanvas.hoverOffset / 100).append(GameUi.getText(350)).toString();
                                    }
                                    String totalText = new StringBuffer().append(priceText).append(GameCanvas.hoverOffset % 100).append(GameUi.getText(351)).toString();
                                    // GameCanvas.hoverOffset is reused as scratch, first for the total
                                    // and now for the whole-unit part of the unit price.
                                    if ((GameCanvas.hoverOffset = MenuScreen2.damageTable[GameMenu.scrollOffset * 3 + 2] / 100) > 0) {
                                        GameCanvas.currentMenuLabel = new StringBuffer().append(GameCanvas.hoverOffset).append(GameUi.getText(350)).toString();
                                    } else {
                                        GameCanvas.currentMenuLabel = "";
                                    }
                                    GameCanvas.currentMenuLabel = new StringBuffer().append(GameCanvas.currentMenuLabel).append(MenuScreen2.damageTable[GameMenu.scrollOffset * 3 + 2] % 100).append(GameUi.getText(351)).toString();
                                    GameCanvas.currentMenuLabel = new StringBuffer().append(MenuScreen2.sellPrice).append(GameUi.getText(348)).append(GameUi.getText(1152)).append(GameCanvas.currentMenuLabel).append(totalText).toString();
                                    MenuController.showQuestion(1372, GameUi.getText(1372), GameCanvas.currentMenuLabel, 1);
                                }
                            }
                            catch (NumberFormatException e) {
                                MenuScreen2.showNotice();
                                GameCanvas.logError("", e);
                            }
                            finally {
                                EditForm.dismissPicker();
                                GameCanvas.repaintNeeded = true;
                            }
                            break;
                        }
                        case 27: {
                            // A blank count means 0, and nothing is sent unless the count is
                            // positive.
                            String count = ((TextField)this.fields.elementAt(0)).getString();
                            int value = 0;
                            if (GameUi.isNotBlank(count)) {
                                value = Integer.parseInt(count);
                            }
                            if (value > 0) {
                                MenuScreen2.sendCodeWithValue(MenuScreen2.cursorMode, value);
                            }
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 28: {
                            // Sends the option code at the selected position together with the
                            // current target id.
                            int groupIndex = ((ChoiceGroup)this.fields.elementAt(0)).getSelectedIndex();
                            MenuScreen2.sendIntByte(MenuScreen2.getSelectedValue(), MenuScreen2.nameBytes[groupIndex]);
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 29: {
                            // Same as form 11 but with tag 2: the text is lower-cased and blank
                            // text is sent empty.
                            String text = ((TextField)this.fields.elementAt(0)).getString();
                            MenuScreen2.sendByteString((byte)2, GameUi.isNotBlank(text) ? text.toLowerCase() : "");
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 30: {
                            // Collects a code and a value for each non-blank option field as
                            // alternating strings in tmp, then splits them into two parallel
                            // arrays of half tmp's size. For example, with codes 3 and 7 where
                            // only the second field is filled, keys is {7} and vals holds that one
                            // text.
                            Vector tmp = new Vector();
                            int len = MenuScreen2.labelTexts.length;
                            for (int i = 0; i < len; ++i) {
                                TextField tmpField = (TextField)this.fields.elementAt(i);
                                if (!GameUi.isNotBlank(tmpField.getString())) continue;
                                tmp.addElement(String.valueOf(MenuScreen2.nameBytes[i]));
                                tmp.addElement(tmpField.getString());
                            }
                            byte[] keys = new byte[tmp.size() >> 1];
                            String[] vals = new String[keys.length];
                            for (int k = 0; k < keys.length; ++k) {
                                // Codes go through a string and back with Byte.parseByte, so each
                                // option code has to fit in a byte.
                                keys[k] = Byte.parseByte((String)tmp.elementAt(k << 1));
                                vals[k] = (String)tmp.elementAt((k << 1) + 1);
                            }
                            MenuScreen2.sendArrays(keys, vals);
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 31:
                        case 32: {
                            String text = ((TextField)this.fields.elementAt(0)).getString();
                            // Sends the text for MenuScreen2.mode, with -1 as the second
                            // argument.
                            MenuScreen2.sendCommand(MenuScreen2.mode, -1, text, MenuScreen2.mode);
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 33: {
                            String text = ((TextField)this.fields.elementAt(0)).getString();
                            if (GameUi.isNotBlank(text)) {
                                // recordKeys holds eight elements per record; the first element of
                                // the selected record is parsed as the id the text is saved under.
                                int id = Integer.parseInt((String)GameFlow.slotData[GameFlow.stageIndex << 3]);
                                GameFlow.sendNameRequest(id, text);
                                MenuController.showWaiting(37, GameUi.getText(37), 188);
                            } else {
                                GameCanvas.queueHintDefault(GameUi.getText(247), 5000, 0);
                            }
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        case 35: {
                            // Sends both text fields as they are, without trimming or blank
                            // checks.
                            MenuScreen2.sendStringPair(((TextField)this.fields.elementAt(0)).getString(), ((TextField)this.fields.elementAt(1)).getString());
                            EditForm.dismissPicker();
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                    }
                } else {
                    // The alert lasts 3000 ms and then returns to this same form, so what the user
                    // typed stays there to correct.
                    Alert alert = new Alert(GameUi.getText(187));
                    alert.setString(this.errorMessage);
                    alert.setTimeout(3000);
                    Display2.display.setCurrent(alert, this);
                }
                GameCanvas.refreshDisplay();
                return;
            }
            if (command.getLabel().equals(GameUi.getText(10))) {
                // In a message editor with the picker shown, the first cancel only removes the
                // picker and refocuses the message. Form 35 just closes. Any other cancel closes
                // the form and clears editText, the markers and the shared attachment list.
                selectedIndex = -1;
                if (this.formType != 7 && this.formType != 8 || (selectedIndex = this.indexOfItem(GameUi.getText(2042))) == -1) {
                    if (this.formType == 35) {
                        GameCanvas.closeDialog();
                        EditForm.dismissPicker();
                        return;
                    }
                    EditForm.dismissPicker();
                    EditForm.editText = null;
                    for (int i = 0; i < markers.length; ++i) {
                        EditForm.markers[i] = 0;
                    }
                    for (int i = 0; i < MenuScreen2.labels.length; ++i) {
                        MenuScreen2.labels[i] = null;
                    }
                    MenuScreen2._flags = 0;
                    GameCanvas.repaintNeeded = true;
                    return;
                }
                // After the picker is removed, focus goes to the first item whose text equals
                // field 1's text, which in form 7 is the message field.
                this.delete(selectedIndex);
                if ((selectedIndex = this.indexOfItem(this.getFieldText(1))) != -1) {
                    Display2.display.setCurrentItem(this.get(selectedIndex));
                    return;
                }
                return;
            }
            // Only form 34 acts. It sends the text along with the screenshot's width and height
            // and its pixels (three bytes each), and only when a screenshot exists. The form
            // closes either way.
            if (command.getLabel().equals(GameUi.getText(2094))) {
                if (this.formType != 34) {
                    return;
                }
                String text = ((TextField)this.fields.elementAt(0)).getString();
                if (Display2.sourceImage != null) {
                    int width = Display2.sourceImage.getWidth();
                    int height = Display2.sourceImage.getHeight();
                    MenuScreen2.sendEncodedRequest(text, (short)width, (short)height, Display2.packPixels(Display2.grabPixels()));
                }
                EditForm.dismissPicker();
                GameCanvas.repaintNeeded = true;
                return;
            }
            if (command.getLabel().equals(GameUi.getText(2095))) {
                if (this.formType != 34) {
                    return;
                }
                // Opens form 35 on top of the hint form, titled with string 2092.
                GameUi.openForm(GameUi.getText(2092), 35);
                return;
            }
            if (command.getLabel().equals(GameUi.getText(717))) {
                if (this.formType != 34) {
                    return;
                }
                // Closes the dialog and the form without sending anything.
                GameCanvas.closeDialog();
                EditForm.dismissPicker();
                GameCanvas.repaintNeeded = true;
                return;
            }
            // Recalculates the total for form 26 and writes it into field 2 after string 1931,
            // leaving the form open. For example, quantity 2 at a price of 150 gives 300, shown as
            // ":3" followed by 350, then "0" and 351.
            if (command.getLabel().equals(GameUi.getText(1932))) {
                switch (this.formType) {
                    case 26: {
                        if (!this.getFieldText(0).equals("")) {
                            MenuScreen2.sellPrice = Integer.parseInt(((TextField)this.fields.elementAt(0)).getString());
                        } else {
                            MenuScreen2.sellPrice = 0;
                        }
                        if (MenuScreen2.sellPrice < 0) {
                            MenuScreen2.showNotice();
                        }
                        GameCanvas.hoverOffset = MenuScreen2.sellPrice * MenuScreen2.damageTable[GameMenu.scrollOffset * 3 + 2];
                        MenuScreen2.totalPriceText = ":";
                        if (GameCanvas.hoverOffset / 100 > 0) {
                            MenuScreen2.totalPriceText = new StringBuffer().append(MenuScreen2.totalPriceText).append(GameCanvas.hoverOffset / 100).append(GameUi.getText(350)).toString();
                        }
                        MenuScreen2.totalPriceText = new StringBuffer().append(MenuScreen2.totalPriceText).append(GameCanvas.hoverOffset % 100).append(GameUi.getText(351)).toString();
                        ((StringItem)this.fields.elementAt(2)).setText(new StringBuffer().append(GameUi.getText(1931)).append(MenuScreen2.totalPriceText).toString());
                        return;
                    }
                }
                return;
            }
            // Form 8 saves its text, with markers normalised to lower case, as the draft for the
            // selected group. The caret and lastLength both move to the end of the text.
            if (command.getLabel().equals(GameUi.getText(467))) {
                switch (this.formType) {
                    case 8: {
                        String workString = ((TextField)this.fields.elementAt(0)).getString();
                        EditForm.editText = workString;
                        workString = EditForm.replaceMarker(workString, "C", "c");
                        EditForm.editText = workString;
                        caretPos = EditForm.editText.length();
                        if (EditForm.editText == null) {
                            EditForm.lastLength = 0;
                        } else {
                            EditForm.lastLength = EditForm.editText.length();
                        }
                        MenuScreen2.slotNames[MenuController.selectedGroup] = EditForm.editText;
                        EditForm.dismissPicker();
                        GameCanvas.repaintNeeded = true;
                        return;
                    }
                }
                return;
            }
            // Shows the picker. Form 7 puts it just above the group labelled 450, unless that
            // group is missing or a picker is already on the form. Form 8 appends it only when the
            // form has fewer than two items. Both save the current message into editText first.
            if (command.getLabel().equals(GameUi.getText(463))) {
                switch (this.formType) {
                    case 7: {
                        int groupPos;
                        if ((groupPos = this.indexOfItem(GameUi.getText(450))) == -1 || this.indexOfItem(GameUi.getText(2042)) != -1) {
                            return;
                        }
                        EditForm.editText = this.getFieldText(1);
                        this.insert(groupPos, pickerItem);
                        break;
                    }
                    case 8: {
                        if (this.size() < 2) {
                            EditForm.editText = ((TextField)this.fields.elementAt(0)).getString();
                            this.append(pickerItem);
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                Display2.display.setCurrentItem(pickerItem);
                return;
            }
            // Returns at once when every attachment slot is full. Form 7 saves the recipient, both
            // forms save the message into editText, and form 8 also saves it as draft 0. Game
            // state 25 is requested, and lastLength is reset to match the saved text.
            if (command.getLabel().equals(GameUi.getText(464))) {
                if (MenuScreen2._flags >= MenuScreen2.labels.length) {
                    return;
                }
                switch (this.formType) {
                    case 7: {
                        MenuScreen2.pendingText = ((TextField)this.fields.elementAt(0)).getString();
                    }
                }
                switch (this.formType) {
                    case 7:
                    case 8: {
                        GameCanvas.requestState(25);
                        if (this.formType == 7) {
                            EditForm.editText = ((TextField)this.fields.elementAt(1)).getString();
                            break;
                        }
                        EditForm.editText = ((TextField)this.fields.elementAt(0)).getString();
                        MenuScreen2.slotNames[0] = EditForm.editText;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                if (EditForm.editText == null) {
                    EditForm.lastLength = 0;
                } else {
                    EditForm.lastLength = EditForm.editText.length();
                }
                EditForm.dismissPicker();
                GameCanvas.repaintNeeded = true;
                return;
            }
            // Does the same as the previous command but requests game state 37.
            if (command.getLabel().equals(GameUi.getText(465))) {
                if (MenuScreen2._flags >= MenuScreen2.labels.length) {
                    return;
                }
                switch (this.formType) {
                    case 7: {
                        MenuScreen2.pendingText = ((TextField)this.fields.elementAt(0)).getString();
                    }
                }
                switch (this.formType) {
                    case 7:
                    case 8: {
                        GameCanvas.requestState(37);
                        if (this.formType == 7) {
                            EditForm.editText = ((TextField)this.fields.elementAt(1)).getString();
                            break;
                        }
                        EditForm.editText = ((TextField)this.fields.elementAt(0)).getString();
                        MenuScreen2.slotNames[0] = EditForm.editText;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                if (EditForm.editText == null) {
                    EditForm.lastLength = 0;
                } else {
                    EditForm.lastLength = EditForm.editText.length();
                }
                EditForm.dismissPicker();
                GameCanvas.repaintNeeded = true;
                return;
            }
            // Only form 7 sends. The text has its markers normalised and newlines removed, and an
            // empty result does nothing. Sending to oneself, or on the first channel option with
            // no recipient, shows an alert and keeps the form open.
            if (command.getLabel().equals(GameUi.getText(466))) {
                switch (this.formType) {
                    case 7: {
                        EditForm.editText = EditForm.replaceMarker(((TextField)this.fields.elementAt(1)).getString(), "C", "c");
                        EditForm.editText = EditForm.stripNewlines(EditForm.editText);
                        if (EditForm.editText.length() <= 0) break;
                        MenuScreen2.pendingText = ((TextField)this.fields.elementAt(0)).getString();
                        if (MenuScreen2.pendingText.equals(((GameUnit)GameCanvas.player).name)) {
                            Alert alert = new Alert(GameUi.getText(187));
                            alert.setString(GameUi.getText(2140));
                            alert.setTimeout(3000);
                            Display2.display.setCurrent(alert, this);
                            return;
                        }
                        if (choiceGroup.getSelectedIndex() == 0 && (MenuScreen2.pendingText == null || MenuScreen2.pendingText.equals(""))) {
                            Alert alert = new Alert(GameUi.getText(187));
                            alert.setString(GameUi.getText(2131));
                            alert.setTimeout(3000);
                            Display2.display.setCurrent(alert, this);
                            break;
                        }
                        // chatChannel is taken again from the group. The packet goes to
                        // defaultRecipient unless the recipient field was edited.
                        MenuScreen2.selectedGroup = choiceGroup.getSelectedIndex() + 1;
                        ServerConnection.receiveCounter = MenuScreen2.confirmIndex == 0 ? MenuScreen2.buildPacket(MenuScreen2.pendingKey) : MenuScreen2.buildPacket(MenuScreen2.pendingText);
                        // Kept so that the command labelled with string 462 can repeat this
                        // message to the same target and channel.
                        MenuScreen2.lastRecipient = MenuScreen2.pendingText;
                        MenuScreen2.lastChannel = MenuScreen2.selectedGroup;
                        Display2.connection.processShort((short)1801);
                        // Shows the message locally as a Record with the sender id, faction
                        // and channel. Non-null attachment slots are packed into tags, so k ends
                        // up equal to attachmentCount.
                        Record record = new Record();
                        record.label = GameCanvas.player.label;
                        record.flags = GameCanvas.player.faction;
                        record.limit = MenuScreen2.selectedGroup;
                        record.tags = new String[MenuScreen2._flags];
                        int k = 0;
                        if (MenuScreen2._flags != 0) {
                            for (int i = 0; i < MenuScreen2.labels.length; ++i) {
                                if (MenuScreen2.labels[i] == null) continue;
                                record.tags[k++] = MenuScreen2.labels[i];
                            }
                        }
                        record.count = 0;
                        String msg;
                        // Channel 1 shows a private header naming the recipient. Other channels
                        // show the sender's name, in one colour for factions 2 and 3 and another
                        // for everyone else.
                        if (record.limit == 1) {
                            record.address = MenuScreen2.pendingText;
                            msg = MenuScreen.colorText(new StringBuffer().append(GameUi.getText(439)).append(GameUi.getText(440)).append(record.address).append(GameUi.getText(441)).append(":").toString(), MenuScreen2.layoutSizes[record.limit]);
                        } else {
                            record.address = ((GameUnit)GameCanvas.player).name;
                            msg = new StringBuffer().append(record.flags != 2 && record.flags != 3 ? MenuScreen.colorText(record.address, -12748289) : MenuScreen.colorText(record.address, -13720310)).append(MenuScreen.colorText(":", MenuScreen2.layoutSizes[record.limit])).toString();
                        }
                        if (record.address != null) {
                            // The message body is highlighted using the markers and coloured with
                            // channelColors[limit + 10].
                            MenuScreen2.addItem(record, new StringBuffer().append(msg).append(MenuScreen.colorText(MenuScreen2.highlightText(editText, markers, record.limit, false), MenuScreen2.layoutSizes[record.limit + 10])).toString());
                        }
                        // Copies the text, markers and attachments before clearing them, so the
                        // repeat command can put them back; the editor then starts empty.
                        MenuScreen2.lastMessage = editText;
                        System.arraycopy(markers, 0, MenuScreen2.stats, 0, markers.length);
                        editText = null;
                        EditForm.lastLength = 0;
                        for (int i = 0; i < markers.length; ++i) {
                            markers[i] = 0;
                        }
                        for (int i = 0; i < MenuScreen2.labels.length; ++i) {
                            MenuScreen2.lastAttachments[i] = MenuScreen2.labels[i];
                            MenuScreen2.labels[i] = null;
                        }
                        MenuScreen2._flags = 0;
                        EditForm.dismissPicker();
                        GameCanvas.repaintNeeded = true;
                        break;
                    }
                }
                return;
            }
            if (command.getLabel().equals(GameUi.getText(462))) {
                // Refills the recipient and text from the last message, with null becoming empty,
                // and marks the recipient as edited.
                MenuScreen2.pendingText = MenuScreen2.lastRecipient == null ? "" : MenuScreen2.lastRecipient;
                EditForm.editText = MenuScreen2.lastMessage == null ? "" : MenuScreen2.lastMessage;
                ((TextField)this.fields.elementAt(0)).setString(MenuScreen2.pendingText);
                ((TextField)this.fields.elementAt(1)).setString(EditForm.editText);
                MenuScreen2.confirmIndex = 1;
                // When the channel has changed, the visible items are rebuilt. A last message on
                // channel 1 shows recipient, text and group; otherwise, if the current channel is
                // 1, only text and group are shown.
                if (MenuScreen2.selectedGroup != MenuScreen2.lastChannel) {
                    if (MenuScreen2.lastChannel == 1) {
                        this.deleteAll();
                        this.append((TextField)this.fields.elementAt(0));
                        this.append((TextField)this.fields.elementAt(1));
                        this.append(choiceGroup);
                    } else if (MenuScreen2.selectedGroup == 1) {
                        this.deleteAll();
                        this.append((TextField)this.fields.elementAt(1));
                        this.append(choiceGroup);
                    }
                    // Six flags, one for each entry in the first choiceOptions row. The flag whose
                    // one-based position equals chatChannel is set.
                    boolean[] selected = new boolean[6];
                    for (int k = 0; k < selected.length; ++k) {
                        if (k + 1 == MenuScreen2.selectedGroup) {
                            selected[k] = true;
                            continue;
                        }
                        selected[k] = false;
                    }
                    choiceGroup.setSelectedFlags(selected);
                }
                // Restores the attachments and marker triples saved by the send command, so the
                // marked ranges line up again with the restored text.
                System.arraycopy(MenuScreen2.lastAttachments, 0, MenuScreen2.labels, 0, MenuScreen2.lastAttachments.length);
                System.arraycopy(MenuScreen2.stats, 0, markers, 0, MenuScreen2.stats.length);
                return;
            }
        }
        catch (Exception uee) {
            // An encoding failure from the calls above (MenuScreen2.buildPacket passes it on
            // unchecked) is only logged; the form stays open as it was.
            GameCanvas.logError("", uee);
        }
    }

    // Appends the selected emoticon code as "#NN" to the message text.
    public final void appendEmoticon() {
        // Each code adds three characters, "#" and two digits, with a zero added below 10, so 7
        // becomes "#07". Nothing is added if the text would pass 32 characters. Form 7 writes to
        // field 1 and other forms to field 0.
        if (EditForm.editText.length() + 3 > 32) {
            return;
        }
        EditForm.editText = MenuScreen2.emoticonIndex > 9 ? new StringBuffer().append(EditForm.editText).append("#").append(MenuScreen2.emoticonIndex).toString() : new StringBuffer().append(EditForm.editText).append("#0").append(MenuScreen2.emoticonIndex).toString();
        if (this.formType == 7) {
            ((TextField)this.fields.elementAt(1)).setString(EditForm.editText);
            return;
        }
        ((TextField)this.fields.elementAt(0)).setString(EditForm.editText);
    }

    /**
     * Counts characters above U+0080 as two bytes and all others, U+0080 included, as one. For
     * example, "ab" followed by two CJK characters counts as 6.
     */
    private static int getByteLength(String s) {
        int byteLength = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) > '\u0080') {
                byteLength += 2;
                continue;
            }
            ++byteLength;
        }
        return byteLength;
    }

    // Bit 0x10 of details allows letters, any bit of 0x101 allows digits.
    private static boolean isValidChars(String value, int details) {
        // Fails at the first character that no set bit allows. An empty string always passes. With
        // 0x111, "ab12" passes and "a_1" fails; with 257, only digits pass.
        boolean validChar;
        for (int i = 0; i < value.length(); ++i) {
            validChar = false;
            if ((details & 0x10) != 0 && (value.charAt(i) >= 'A' && value.charAt(i) <= 'Z' || value.charAt(i) >= 'a' && value.charAt(i) <= 'z')) {
                validChar = true;
            }
            if ((details & 0x101) != 0 && value.charAt(i) >= '0' && value.charAt(i) <= '9') {
                validChar = true;
            }
            if (validChar) continue;
            return false;
        }
        return true;
    }

    /**
     * After each "[\" + ch + "]" the one character that follows "[\" is replaced with replaceStr;
     * for example, "a[\C]b" becomes "a[\c]b". ch is taken to be one character, and the search
     * restarts from the start each time, so replaceStr must not recreate the pattern.
     */
    private static String replaceMarker(String target, String ch, String replaceStr) {
        for (int i = target.indexOf(new StringBuffer().append("[\\").append(ch).append("]").toString()); i != -1; i = target.indexOf(new StringBuffer().append("[\\").append(ch).append("]").toString())) {
            target = new StringBuffer().append(target.substring(0, i + 2)).append(replaceStr).append(target.substring(i + 3)).toString();
        }
        return target;
    }

    /**
     * Drops every CR and LF and keeps all other characters in order, so the sent message is a
     * single line.
     */
    private static String stripNewlines(String strText) {
        char[] strTextChar = strText.toCharArray();
        StringBuffer retStr = new StringBuffer();
        int length = strTextChar.length;
        for (int i = 0; i < length; ++i) {
            if (strTextChar[i] == '\n' || strTextChar[i] == '\r') continue;
            retStr.append(strTextChar[i]);
        }
        return retStr.toString();
    }
}
