/*
 * Stores contact records of 38 fields, the last two holding a media name and media data, and
 * builds cached list views over them. The constructor describes the fields and hands them to the
 * superclass initializer. getDisplayNamesView and getVCardAppSpecView each build a Cache view on
 * first use, with columns and sort order taken from preferences, and keep it until releaseViews or
 * cleanup clears it. selectContact either clears a record or changes one field of it, copying
 * fields through a MediaRecord with the static read and store helpers. resolveSelectedIndex works
 * out the selection once and then keeps returning it.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class ContactListScreen extends RecordStoreHandle {

    /**
     * Joins the name parts shown in the display-names view. The per-section views pass null
     * instead.
     */
    public static String SEPARATOR = "-";
    private Cache displayNamesView;

    /**
     * Holds one lazily built view per section, indexed like the sections. cleanup nulls the array
     * itself.
     */
    private Cache[] vCardViews = new Cache[MediaRecord.sectionCount];

    private String storeName;

    private int storeId;

    /**
     * -1 means not yet resolved. resolveSelectedIndex fills it in and then returns the stored
     * value unchanged.
     */
    private int selectedIndex = -1;

    public ContactListScreen(String recordStoreName, String storeName, int storeId, int rmsOptions) throws RecordStoreException {
        this.storeId = storeId;
        this.storeName = storeName;

        FieldDescriptor[] fieldDescriptors = new FieldDescriptor[38];

        // Field 0 and fields 1 through sectionCount get a descriptor whose last flag is true.
        // Every index from 5 up is then given a descriptor with that flag false, so at those
        // indices only the later assignment counts.
        fieldDescriptors[0] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, true);

        for (int i = 0; i < MediaRecord.sectionCount; i++) {
            fieldDescriptors[i + 1] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, true);
        }

        fieldDescriptors[5] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);


        fieldDescriptors[6] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[7] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[8] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[9] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[10] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[11] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[12] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[13] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[14] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[15] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[16] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[17] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[18] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[19] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[20] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[21] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[22] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[23] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[24] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[25] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[26] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[27] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[28] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[29] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[30] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[31] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[32] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[33] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[34] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);
        fieldDescriptors[35] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false);

        fieldDescriptors[36] = new FieldDescriptor(FieldDescriptor.TYPE_STRING, true, false, false); // mediaName
        fieldDescriptors[37] = new FieldDescriptor(FieldDescriptor.TYPE_FLAG, true, false, false);   // mediaData

        super.initialize(recordStoreName, fieldDescriptors, false,
                         true, rmsOptions, 500);
    }

    public final void cleanup() {
         // Each built section view is cleared before its slot is dropped, and then the array
         // itself is discarded. After this, getVCardAppSpecView would index a null array.
         for (int i = 0; i < vCardViews.length; i++) {
             if (vCardViews[i] != null) {
                 vCardViews[i].clear();
                 vCardViews[i] = null;
             }
         }

         vCardViews = null;

         if (displayNamesView != null) {
             displayNamesView.clear();
             displayNamesView = null;
         }
         // Superclass cleanup runs last, after the views built over its data have been cleared.
         super.cleanup();
    }

    /**
     * Drops only the display-names view, so the next getDisplayNamesView call rebuilds it from the
     * current preferences. The section views stay cached.
     */
    public final void releaseViews() {
        if (displayNamesView != null) {
            displayNamesView.clear();
        }
        displayNamesView = null;
    }

    public final Cache getDisplayNamesView() {
        // Preferences are read only while the view is built. Later preference changes take effect
        // only after releaseViews or cleanup.
        if (displayNamesView == null) {
           boolean namesFirstOrder = Prefs.store.getBoolean(RecordStoreFile.KEY_NAME_ORDER,
                                            new Boolean(RecordStoreFile.DEFAULT_NAME_ORDER));
           boolean useDisplayNames = Prefs.store.getBoolean(RecordStoreFile.KEY_SHOW_DISPLAY,
                                            new Boolean(RecordStoreFile.DEFAULT_SHOW_DISPLAY));

           // Whether each of the four name fields is shown is stored per store, under the store
           // name followed by a suffix.
           boolean useFirst = Prefs.store.getBoolean(new StringBuffer().append(storeName).
                              append(Keys.firstSuffix).toString(), new Boolean(Keys.firstDefault));

           boolean useSecond = Prefs.store.getBoolean(new StringBuffer().append(storeName).
                              append(Keys.secondSuffix).toString(), new Boolean(Keys.secondDefault));

            boolean useThird = Prefs.store.getBoolean(new StringBuffer().append(storeName).
                                append(Keys.thirdSuffix).toString(), new Boolean(Keys.thirdDefault));

            boolean useFourth = Prefs.store.getBoolean(new StringBuffer().append(storeName).
                                append(Keys.fourthSuffix).toString(), new Boolean(Keys.fourthDefault));
            // selectedNamesCount sizes displayProperties. namesCount below is computed by the same
            // four tests and always equals it.
            int selectedNamesCount = 0;
            if (useFirst) {
                selectedNamesCount++;
            }
            if (useSecond) {
                selectedNamesCount++;
            }
            if (useThird) {
                selectedNamesCount++;
            }
            if (useFourth) {
                selectedNamesCount++;
            }

            // Field 5 (useSecond) is placed first, then 6, 7 and 8, and the position each one
            // lands at is remembered. For example, with only useFirst and useThird set,
            // displayProperties is [6, 7], firstIndex is 0 and thirdIndex is 1.
            int[] displayProperties = new int[selectedNamesCount];
            int count = 0;
            int firstIndex = 0;
            int secondIndex = 0;
            int thirdIndex = 0;
            int fourthIndex = 0;
            if (useSecond) {
                displayProperties[count++] = 5;
            }
            if (useFirst) {
                firstIndex = count;
                displayProperties[count++] = 6;
            }
            if (useThird) {
                thirdIndex = count;
                displayProperties[count++] = 7;
            }
            if (useFourth) {
                fourthIndex = count;
                displayProperties[count++] = 8;
            }

            int namesCount = 0;
            if (useFirst) {
                namesCount++;
            }
            if (useSecond) {
                namesCount++;
            }
            if (useThird) {
                namesCount++;
            }
            if (useFourth) {
                namesCount++;
            }

            // sort order: field numbers when sorting by name, otherwise positions in displayProperties
            int[] namesOrder = null;
            // If no name field is selected, displayProperties is empty and namesOrder stays null.
            if (namesCount != 0) {
                namesOrder = new int[namesCount];
                int namesOrderIndex = 0;

                // Continuing the example, namesFirstOrder gives namesOrder [6, 7], which are field
                // numbers; otherwise it is [0, 1], which are positions. useSecond maps to position
                // 0 because field 5 is always placed first.
                if (namesFirstOrder) {
                    if (useSecond) {
                        namesOrder[namesOrderIndex++] = 5;
                    }
                    if (useFirst) {
                        namesOrder[namesOrderIndex++] = 6;
                    }

                    if (useThird) {
                        namesOrder[namesOrderIndex++] = 7;
                    }

                    if (useFourth) {
                        namesOrder[namesOrderIndex++] = 8;
                    }
                } else {
                    if (useSecond) {
                        namesOrder[namesOrderIndex++] = 0;
                    }
                    if (useFirst) {
                        namesOrder[namesOrderIndex++] = firstIndex;
                    }
                    if (useThird) {
                        namesOrder[namesOrderIndex++] = thirdIndex;
                    }
                    if (useFourth) {
                        namesOrder[namesOrderIndex++] = fourthIndex;
                    }
                }
            }

             displayNamesView = new Cache("displayNamesView", this, SEPARATOR, displayProperties,
                                                false, true, null, namesOrder,
                                                namesFirstOrder, true, useDisplayNames);
        }

        return displayNamesView;
    }

    /**
     * Sets one field of a record, or clears the record when updating without a name.
     */
    public final void selectContact(final int mediaIndex, int recordId, final String imageName,
                                    final Task2 task, boolean update, boolean reload) throws Exception {
        // The condition reduces to update being true with a null imageName, and only then is the
        // record cleared. In every other case, including update false with a null name, field
        // mediaIndex is set to imageName.
        if (update && (!update || imageName == null)) {
           super.clearRecord(recordId);
        } else {
            // Read-modify-write: the record is loaded into the group, copied into a MediaRecord,
            // one field is changed, and the fields are written back. The MediaRecord is cleared
            // before the commit and the group is closed last.
            ItemGroup group = openGroup();
            super.loadRecord(recordId, group);
            MediaRecord contact = new MediaRecord();
            loadRecordFields(group, contact);
            contact.setField(mediaIndex, imageName);
            storeFields(group, contact);
            contact.clear();
            commitRecord(recordId, group, task);
            group.closeAll();
        }

        // reload refreshes the list after either branch.
        if (reload) {
            refresh(task);
        }

    }

    public final Cache getVCardAppSpecView(int i) {
         // i must lie between 0 and sectionCount - 1. Each view shows section field i + 1 alone,
         // sorted on its only column (position 0), with no separator.
         if (vCardViews[i] == null) {
              boolean namesFirstOrder = Prefs.store.getBoolean(RecordStoreFile.KEY_NAME_ORDER,
                                        new Boolean(RecordStoreFile.DEFAULT_NAME_ORDER));
             boolean useDisplayNames = Prefs.store.getBoolean(RecordStoreFile.KEY_SHOW_DISPLAY,
                                         new Boolean(RecordStoreFile.DEFAULT_SHOW_DISPLAY));

              int[] displayProperties = new int[1];
              displayProperties[0] = i + 1;

              int[] namesOrder = new int[1];
              namesOrder[0] = 0;

              vCardViews[i] = new Cache("vCardAppSpecView_" + i, this, null, displayProperties,
                                                  false, true, null, namesOrder,
                                                  namesFirstOrder, true, useDisplayNames);
         }

         return vCardViews[i];
    }

    public final void applyFlags() throws RecordStoreException {
        // Delegates to RecordStoreFile using the inherited storeHandle.
        RecordStoreFile.applyFlags(storeHandle);
    }

    public final int resolveSelectedIndex(Task2 task) throws Exception {
        // If the list model is empty, the selection is looked up in the store with findRecord and
        // the list is refreshed; otherwise the list's current selection is taken. A result of -1
        // leaves the field unresolved, so the next call tries again.
        if (selectedIndex == -1) {
            if (listModel.getItemCount() == 0) {
                ItemGroup group = openGroup();
                selectedIndex = findRecord(group);
                refresh(task);
                group.closeAll();
            }

            else {
                selectedIndex = listModel.getSelectedIndex();
            }
        }

        return selectedIndex;
    }


    private void commitRecord(int recordId, ItemGroup group, Task2 task) throws RecordStoreException {
        // Passes false and the task straight through to saveRecord.
        super.saveRecord(recordId, group, false, task);
    }

    public static void loadRecordFields(ItemGroup group, MediaRecord contact) {
        // Reads as many leading wrappers as the contact has fields, then wrappers 36 and 37 for
        // the media name and data. readPhoto casts the raw value of wrapper 37 to byte[].
        int labelCount = contact.fields.length;
        for (int i = 0; i < labelCount; i++) {
            contact.fields[i] = readField(i, group);
        }

        contact.mediaName = readName(group);
        contact.mediaData = readPhoto(group);
    }

    public static void storeRecordFields(ItemGroup group, String[] fields, String mediaName, byte[] mediaData) {
        // Writes the fields into wrappers 0 onward in order, then the media name and data into
        // wrappers 36 and 37. storeFields below does the same from a MediaRecord.
        for (int i = 0; i < fields.length; i++) {
            group.wrappers[i].value = fields[i];
        }

        group.wrappers[36].value = mediaName;
        group.wrappers[37].value = mediaData;
    }

    private static void storeFields(ItemGroup group, MediaRecord contact) {
        int i;
        for (i = 0; i < contact.fields.length; i++) {
            group.wrappers[i].value = contact.fields[i];
        }

        group.wrappers[36].value = contact.mediaName;
        group.wrappers[37].value = contact.mediaData;
    }

    /**
     * Returns wrapper i as a string. loadRecordFields calls it once for each field index.
     */
    public static String readField(int i, ItemGroup group) {
        return group.wrappers[i].getString();
    }

    public static String readName(ItemGroup group) {
        return group.wrappers[36].getString();
    }

    public static byte[] readPhoto(ItemGroup group) {
         return (byte[]) group.wrappers[37].getValue();
    }
 }
