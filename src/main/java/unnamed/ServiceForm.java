/*
 * Keeps a list of media files in a named record store, adds received files to it, and opens the
 * selected file or starts a capture through the application's transfer, discovery and item-factory
 * services. resolveStatus reads the selected record's header into the shared request and picks a
 * screen code from its media type. handleAction then starts the matching viewer from that same
 * request without reading the header again, so resolveStatus must have run for the current
 * selection first. onCommandAction resets request and passes it, together with the bounds from
 * setBounds and the screen codes, to the transfer service. Commands are added only for the
 * services and capabilities present when addCommands runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStoreException;

/**
 * List of stored media files. The selected file is opened in a viewer or
 * player that matches its media type; further commands start a search or
 * a capture.
 */
public class ServiceForm
	extends ItemBase
	implements RecordListener
{
	/**
	 * Set once by the constructor; opened by openRecordStore and passed to every transfer or
	 * viewer start.
	 */
	private String recordName;
	/**
	 * Screen codes returned by resolveStatus: localCode for audio without a transfer service,
	 * remoteCode for images, and transferCode for audio with a transfer service, for video and for
	 * every capture start.
	 */
	public short localCode;
	public short remoteCode;
	public short transferCode;

	/** X position. */
	private short posX;

	/** Y position. */
	private short posY;

	/** Width. */
	private short width;

	/** Height. */
	private short height;

	/**
	 * Shared header buffer: reset by onCommandAction, resolveStatus and release, filled from the
	 * stored header only by resolveStatus, and read by handleAction.
	 */
	private ScheduleEntry request =
		new ScheduleEntry();
	/**
	 * Each capture command is created in addCommands only when its capability test passes;
	 * otherwise it stays null and never equals an incoming command.
	 */
	private Command2 firstCommand;
	private Command2 secondCommand;
	private Command2 thirdCommand;

	/**
	 * Passed only to capture starts; viewer starts pass null instead.
	 */
	public DefaultListener itemHandler;


	/**
	 * Store a received file in the record store.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final void importRecord(String path, String FORM, DataInputStream in,
								   long QUAD_B)
		throws Exception
	{
		String mime = null;

		// The MIME type comes from the file name alone; an unknown type throws before any bytes
		// are read from the stream.
		if ((mime = MediaTypes.mimeFromFileName(path, null)) == null)
		{
			throw new Exception(Messages.bundle.get((short) 3010) + path);
		};

		// readFully blocks until QUAD_B bytes have arrived and throws EOFException if the stream
		// ends first, so nothing is saved from a short stream.
		byte[] data = new byte[(int) QUAD_B];
		in.readFully(data);
		((ItemStore) super.itemStore).saveMessage(path, null, new TimeStamp(), mime, data, null);
		((ItemStore) super.itemStore).commit((Task2) null);
		// The alert is shown only after the commit has returned without an exception.
		AppContext.current().navigator.goToAlert(((BaseView) this).screenId, (short) 9, ((BaseView) this).screenId);
	}


	/**
	 * Exporting is not supported.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final void exportRecord(String path, DataOutputStream out)
		throws Exception
	{
	}


	/**
	 * Open the record store backing this list.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final RecordStoreHandle openRecordStore()
		throws RecordStoreException
	{
		return (RecordStoreHandle) AppContext.current().recordStores.open(recordName,
			-1, true,
			-1);
	}


	/**
	 * Create SearchCriteria for this list.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final SearchCriteria createSearchCriteria()
	{
		// A new criteria object is built on each call, and the application context is prepared
		// again for it.
		SearchCriteria sc =
			new SearchCriteria(false, new int[] {
				0, 1
			},
			ItemFactory.SEPARATOR);
		sc.context = AppContext.current().prepare();

		return sc;
	}


	/**
	 * Handle the search and capture commands.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final boolean onCommandAction(Command2 cmd)
	{
		// The reset happens for every command, even one that is not handled, so a later
		// handleAction without resolveStatus sees an empty header.
		request.reset();
		boolean handled = false;
		// Search
		if (cmd == AppContext.current().commands.searchCommand())
		{
			handled = true;
			busy = true;
			((BaseView) this).cancelable = false;
			// Search sets deferred to true, while the three capture branches below set it to
			// false.
			deferred = true;
			AppContext.current().discovery.search(0, ((BaseView) this).screenId, posX, posY, ((BaseView) this).screenId, null,
				null, null,
				Messages.bundle.get((short) 3009),
				null, true, this);
		}
		else
		{
			if (cmd == firstCommand)
			{
				((BaseView) this).busy = true;
				((BaseView) this).cancelable = false;
				deferred = false;
				handled = true;
				// A capture passes -1 as the record index because no stored record is involved,
				// along with itemHandler.
				AppContext.current().transfer.start(Target.PRIMARY,
					transferCode,
					((BaseView) this).screenId,
					request,
					recordName,
					-1,
					posX,
					posY,
					width,
					height,
					itemHandler,
					null);
			}
			else
			{
				if (cmd == secondCommand)
				{
					((BaseView) this).busy = true;
					((BaseView) this).cancelable = false;
					deferred = false;
					handled = true;
					AppContext.current().transfer.start(Target.SECONDARY,
						transferCode,
						((BaseView) this).screenId,
						request,
						recordName,
						-1,
						posX,
						posY,
						width,
						height,
						itemHandler,
						null);
				}
				else
				{
					if (cmd == thirdCommand)
					{
						((BaseView) this).busy = true;
						((BaseView) this).cancelable = false;
						deferred = false;
						handled = true;
						AppContext.current().transfer.start(Target.TERTIARY,
							transferCode,
							((BaseView) this).screenId,
							request,
							recordName,
							-1,
							posX,
							posY,
							width,
							height,
							itemHandler,
							null);
					}
				}
			}
		};

		// False for any other command, including a null capture command that never matched.
		return handled;
	}


	/**
	 * Return the items view of the given store.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final Cache getDataView(RecordStoreHandle S1)
	{
		return ((ItemStore) S1).getItemsView();
	}


	/**
	 * Resolve the screen that shows the selected file, depending on its
	 * media type.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public short resolveStatus()
		throws Exception
	{
		int aligned = super.recordSet.indexOf(((BaseView) this).selectedKey.getValue());
		request.reset();
		// Read only header
		RecordStoreHandle aligned2 = (ItemStore) super.recordSet.store;
		ItemGroup INITED1 = aligned2.openGroup();
		try
		{
			aligned2.selectRecord(aligned, INITED1);
			ItemStore.readHeader(INITED1, request);
		}
		finally
		{
			// The finally block closes the group even when selectRecord or readHeader throws.
			INITED1.closeAll();
		}
		int TRISTATE_STATE_NULL = MediaTypes.mediaType(request.place);

		// Audio
		if (TRISTATE_STATE_NULL == MediaTypes.TYPE_AUDIO)
		{
			// With a transfer service, audio also needs a player and goes to transferCode; without
			// one it goes to localCode and no player check is made.
			if (AppContext.current().transfer != null)
			{
				if (!MediaTypes.isPlayerAvailable())
				{
					throw new Exception(Messages.bundle.get((short) 3011) + request.place);
				};

				return transferCode;
			}
			else
			{
				return localCode;
			}
		}
		else

		// Image
		if (TRISTATE_STATE_NULL == MediaTypes.TYPE_IMAGE)
		{
			if (!MediaTypes.isSupported())
			{
				throw new Exception(Messages.bundle.get((short) 3011) + request.place);
			};

			return remoteCode;
		}
		else

		// Video
		if (TRISTATE_STATE_NULL == MediaTypes.TYPE_VIDEO)
		{
			if (!MediaTypes.isRecorderAvailable())
			{
				throw new Exception(Messages.bundle.get((short) 3011) + request.place);
			};

			return transferCode;
		};

		// Media types other than audio, image and video fall back to the base class.
		return super.resolveStatus();
	}


	/**
	 * View the selected file.
	 * This can be an image or media file.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public boolean handleAction(Task2 task, short DATE)
		throws Exception
	{
		boolean handled = false;

		// Only ACTION_START is handled; any other action returns false and starts nothing.
		if (DATE == ItemBase.ACTION_START)
		{
			handled = true;
			// The index is looked up again, but the media type comes from request as resolveStatus
			// left it.
			int index = super.recordSet.indexOf(((BaseView) this).selectedKey.getValue());
			int TRISTATE_STATE_NULL = MediaTypes.mediaType(request.place);

			// Audio
			if (TRISTATE_STATE_NULL == MediaTypes.TYPE_AUDIO)
			{
				if (AppContext.current().transfer != null)
				{
					if (!MediaTypes.isPlayerAvailable())
					{
						throw new Exception(Messages.bundle.get((short) 3011) + request.place);
					};

					((BaseView) this).busy = true;
					((BaseView) this).cancelable = false;
					deferred = true;
					AppContext.current().transfer.start(Target.DEFAULT,
						transferCode,
						((BaseView) this).screenId,
						request,
						recordName,
						index,
						posX,
						posY,
						width,
						height,
						null,
						null);
				}
				else
				{
					((BaseView) this).busy = true;
					((BaseView) this).cancelable = false;
					deferred = true;
					// The prepared context is not kept here, unlike in createSearchCriteria.
					AppContext.current().prepare();
					ItemFactory.setupAtItem(localCode,
						((BaseView) this).screenId,
						request,
						null,
						recordName,
						index,
						posX,
						posY,
						width,
						height,
						null);
				}
			}
			else

			// Image
			if (TRISTATE_STATE_NULL == MediaTypes.TYPE_IMAGE)
			{
				if (!MediaTypes.isSupported())
				{
					throw new Exception(Messages.bundle.get((short) 3011) + request.place);
				};

				((BaseView) this).busy = true;
				((BaseView) this).cancelable = false;
				deferred = true;
				AppContext.current().prepare();
				ItemFactory.setupDyItem(remoteCode,
					((BaseView) this).screenId,
					request,
					recordName,
					index,
					posX,
					posY,
					width,
					height,
					null);
			}
			else

			// Video
			if (TRISTATE_STATE_NULL == MediaTypes.TYPE_VIDEO)
			{
				if (!MediaTypes.isRecorderAvailable())
				{
					throw new Exception(Messages.bundle.get((short) 3011) + request.place);
				};

				// Video needs both a recorder and a transfer service; if either is missing, the
				// same message with the type is thrown.
				if (AppContext.current().transfer == null)
				{
					throw new Exception(Messages.bundle.get((short) 3011) + request.place);
				};

				((BaseView) this).busy = true;
				((BaseView) this).cancelable = false;
				deferred = true;
				AppContext.current().transfer.start(Target.QUATERNARY,
					transferCode,
					((BaseView) this).screenId,
					request,
					recordName,
					index,
					posX,
					posY,
					width,
					height,
					null,
					null);
			}
		};

		return handled;
	}


	/**
	 * Set bounds passed on to the viewers.
	 *
	 * @param initOrigin X position
	 * @param INIT_FLAG Y position
	 * @param signModeEnd width
	 * @param qftValue height
	 */
	public final void setBounds(short initOrigin, short INIT_FLAG, short signModeEnd, short qftValue)
	{
		// The bounds keep the short default of 0 until this is called and are passed unchanged to
		// every start call.
		posX = initOrigin;
		posY = INIT_FLAG;
		width = signModeEnd;
		height = qftValue;
	}


	/**
	 * Initialize media access commands.
	 *
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	public final void addCommands(Task2 task)
		throws Exception
	{
		// Without the discovery service no search command is added; without the transfer service
		// none of the three capture commands is created.
		if (AppContext.current().discovery != null)
		{
			super.addCommand(AppContext.current().commands.searchCommand());
		};

		if (AppContext.current().transfer != null)
		{
			if (MediaTypes.isVideoSnapshotSupported())
			{
				firstCommand = new Command2((short) 3008, 1, 2);
				super.setCommandEnabled(firstCommand, true);
			};

			if (MediaTypes.isVideoCaptureSupported())
			{
				thirdCommand = new Command2((short) 3007, 1, 2);
				super.setCommandEnabled(thirdCommand, true);
			};

			if (MediaTypes.isAudioCaptureSupported())
			{
				secondCommand = new Command2((short) 3006, 1, 2);
				super.setCommandEnabled(secondCommand, true);
			}
		}
	}


	/**
	 * Create the media list.
	 *
	 * @param binarySuffix screen code passed to the base class
	 * @param recordName name of the record store
	 */
	public ServiceForm(short binarySuffix, String recordName)
	{
		super(3, ItemBase.TYPE_SERVICE, binarySuffix, (short) 3017, (short) -1, (short) -1, (short) -1,
			  (short) -1, true, true);
		super.setLayout((short) -1, (short) -1, (short) -1, (short) -1, (short) -1, (short) -1, (short) 3018,
			(short) -1, (short) -1, (short) -1);
		this.recordName = recordName;
	}


	/**
	 * Release this.
	 */
	public void release()
	{
		// After release, request is null, so any later onCommandAction, resolveStatus or
		// handleAction call fails with a NullPointerException.
		request.reset();
		request = null;
		firstCommand = null;
		secondCommand = null;
		thirdCommand = null;
		super.release();
	}


}
