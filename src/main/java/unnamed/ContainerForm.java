package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Form owned by a screen. Offers helpers to manage its items and to
 * forward calls to the contained value items.
 *
 * @see FormScreen
 * @see ValueItem
 */
public final class ContainerForm
	extends FormScreen2
{
	/**
	 * Display name of this form.
	 */
	public String title;

	/**
	 * Screen that owns this form. Cleared by {@code disposeItems()}.
	 */
	public FormScreen owner;


	/**
	 * Create a form with the specified title.
	 *
	 * @param textElement title of this form
	 * @param nextDie owning screen
	 */
	public ContainerForm(String textElement, FormScreen nextDie)
	{
		// The title is kept both by the base form and in the title field.
		super(textElement);
		title = textElement;
		owner = nextDie;
	}


	/**
	 * Create a form with a title taken from the message bundle.
	 *
	 * @param tid message id of the title
	 * @param nextDie owning screen
	 */
	public ContainerForm(short tid, FormScreen nextDie)
	{
		super(tid);
		title = Messages.bundle.get(tid);
		owner = nextDie;
	}


	/**
	 * Delete all items from this form.
	 */
	public final void clearItems()
	{
		// Always deletes index 0, because each delete shifts the remaining items down. An empty
		// form ends the loop at once.
		while (super.size() != 0)
		{
			super.delete(0);
		}
	}


	/*
	 Dispose all value items, delete all items and drop the owner.
	*/
	public final void disposeItems()
	{
		// dispose() runs on every value item before any item is deleted.
		int i = 0;
		Item baseType;

		while (i < super.size())
		{
			baseType = get(i);

			if (baseType instanceof ValueItem)
			{
				((ValueItem) baseType).dispose();
			};

			i++;
		};

		// The owner is dropped only after all items are gone.
		clearItems();
		owner = null;
	}


	/**
	 * Add the non-null values of all value items to the tokenizer.
	 *
	 * @param N tokenizer for result
	 */
	public final void collectValues(Tokenizer N)
	{
		int i = 0;

		while (i < super.size())
		{
			Item baseType;

			if ((baseType = get(i)) instanceof ValueItem)
			{
				String record_value;

				// Null values are skipped, so the tokenizer may get fewer entries than there are
				// value items.
				if ((record_value = ((ValueItem) baseType).getValue()) != null)
				{
					N.add(record_value);
				};
			};

			i++;
		}
	}


	/**
	 * Update all value items of this form.
	 */
	public final void updateItems()
	{
		int i = 0;
		Item baseType;

		while (i < super.size())
		{
			if ((baseType = get(i)) instanceof ValueItem)
			{
				((ValueItem) baseType).update();
			};

			i++;
		}
	}


	/**
	 * Apply all value items of this form.
	 */
	public final void applyItems()
	{
		int i = 0;
		Item baseType;

		while (i < super.size())
		{
			if ((baseType = get(i)) instanceof ValueItem)
			{
				((ValueItem) baseType).apply();
			};

			i++;
		}
	}


	/**
	 * Remove item. Has no effect when the item is not in this form.
	 *
	 * @param todoItem item object to be removed
	 */
	public final void removeItem(Item todoItem)
	{
		int i = 0;

		// Only the first identical item is removed; distinct items that are equal stay in the
		// form.
		while (i < super.size())
		{
			// Compare by identity
			if (super.get(i) == todoItem)
			{
				super.delete(i);

				break;
			};

			i++;
		}
	}


	/**
	 * Test if given item is part of this form.
	 *
	 * @param todoItem object to be tested
	 * @return {@code true} if object is in this form; {@code false}
	 * otherwise
	 */
	public final boolean containsItem(Item todoItem)
	{
		int i = 0;

		for (;;)
		{
			if (i < super.size())
			{
				// Compare by identity
				if (super.get(i) == todoItem)
				{
					return true;
				};

				i++;
			}
			else
			{
				break;
			}
		};

		return false;
	}


	/**
	 * Resolve index of item in this form.
	 *
	 * @param todoItem item object
	 * @return index of item or -1 when item is not in this form
	 */
	public final int indexOfItem(Item todoItem)
	{
		// Returns the index of the first identical item.
		int i = 0;

		for (;;)
		{
			if (i < super.size())
			{
				// Compare by identity
				if (super.get(i) == todoItem)
				{
					return i;
				}
				else
				{
					i++;
				}
			}
			else
			{
				break;
			}
		};

		return -1;
	}


	/**
	 * Set the title of the form without changing {@code title}.
	 *
	 * @param title title of form
	 */
	public final void setTitle(String title)
	{
		// The title field keeps its old value. Use setTitleValue to change both.
		super.setTitle(title);
	}


	/*
	 Set the title of the form and store it in the title field.
	*/
	public final void setTitleValue(String textElement)
	{
		super.setTitle(textElement);
		title = textElement;
	}


	/**
	 * Add item to this form.
	 *
	 * @param todoItem item object to be inserted
	 * @param ctx application context
	 */
	public final void appendItem(Item todoItem, AppContext ctx)
	{
		super.appendItem(todoItem, ctx);
	}


}
