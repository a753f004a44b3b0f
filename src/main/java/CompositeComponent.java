/*
 * Holds an ordered list of child components and paints them as one unit, flattening nested
 * composites when layered. In layered mode, draw gathers every leaf below this node through
 * collectLeaves, copies the leaves into an array, sorts it by position.y with quickSort and paints
 * it in two passes. Otherwise it paints only the direct children, in insertion order. Selection is
 * kept as an index into items, so setSelected and getSelected both go through the list, and clear
 * resets it.
 */
import javax.microedition.lcdui.Graphics;

public final class CompositeComponent extends Component
{
	public ItemList items;
	/**
	 * -1 means nothing is selected; setSelected stores the item's index in items.
	 */
	public int selectedIndex = -1;
	private boolean layered = true;

	public CompositeComponent()
	{
		this(50);
	}

	public CompositeComponent(int capacity)
	{
		this.items = new ItemList(capacity);
	}

	public final int count()
	{
		return this.items.size;
	}

	public final Component getItem(int index)
	{
		return (Component)this.items.get(index);
	}

	public final void draw(Graphics graphics)
	{
		if(this.layered)
		{
			// Leaves come from every depth, so a child composite's children are sorted together
			// with this node's own children; only the first leaves.size slots are copied.
			ItemList leaves = new ItemList(50);
			this.collectLeaves(leaves);
			Object[] elements = new Object[leaves.size];
			System.arraycopy(leaves.elements, 0, elements, 0, leaves.size);
			Component[] sorted;
			if(elements.length == 0)
			{
				sorted = null;
			}
			else
			{
				Component[] components = new Component[elements.length];
				System.arraycopy(elements, 0, components, 0, components.length);
				// Sorting a copy leaves items in insertion order. Example: leaves at y 30, 10, 20
				// are painted as 10, 20, 30, so lower items are drawn over higher ones.
				this.quickSort(components, 0, leaves.size - 1);
				sorted = components;
			}

			if(sorted == null || sorted.length == 0)
			{
				return;
			}

			// planes of type 2 are painted last, above everything else
			int i;
			for(i = 0; i < sorted.length; ++i)
			{
				// The first pass paints everything except unitType 2; the second paints those
				// planes so they always sit on top.
				if(!(sorted[i] instanceof PlaneEnemy) || ((PlaneEnemy)sorted[i]).unitType != 2)
				{
					sorted[i].draw(graphics);
				}
			}

			for(i = 0; i < sorted.length; ++i)
			{
				if(sorted[i] instanceof PlaneEnemy && ((PlaneEnemy)sorted[i]).unitType == 2)
				{
					sorted[i].draw(graphics);
				}
			}
		}
		else
		{
			// Here nested composites paint through their own draw instead of being flattened.
			for(int i = 0; i < this.items.size; ++i)
			{
				this.getItem(i).draw(graphics);
			}
		}

	}

	public final void addItem(Component item)
	{
		this.items.add(item);
	}

	public final void removeItem(Object item)
	{
		if(item != null)
		{
			ItemList list = this.items;
			int index = -1;

			int i;
			// Matches by identity, not equals; an item not in the list leaves it untouched.
			for(i = 0; i < list.size; ++i)
			{
				if(list.elements[i] == item)
				{
					index = i;
					break;
				}
			}

			if(index == -1)
			{
				return;
			}

			// Shifts later items one slot left to close the gap and keep their order; removing
			// index 1 of [a, b, c] gives [a, c] with size 2.
			for(i = index + 1; i < list.size; ++i)
			{
				list.elements[i - 1] = list.elements[i];
			}

			--list.size;
		}

	}

	public final void clear()
	{
		ItemList list = this.items;

		// Nulls each used slot so the children can be collected before the gc request.
		for(int i = 0; i < list.size; ++i)
		{
			list.elements[i] = null;
		}

		list.size = 0;
		this.selectedIndex = -1;
		System.gc();
	}

	public final void move(int x, int y)
	{
		for(int i = 0; i < this.count(); ++i)
		{
			this.getItem(i).move(x, y);
		}

	}

	public final Component getSelected()
	{
		if(this.selectedIndex == -1)
		{
			return null;
		}
		else
		{
			return (Component)this.items.get(this.selectedIndex);
		}
	}

	public final void setSelected(Component item)
	{
		if(item == null)
		{
			this.selectedIndex = -1;
		}
		else
		{
			this.selectedIndex = this.items.indexOf(item);
		}
	}

	private void collectLeaves(ItemList target)
	{
		for(int i = 0; i < this.count(); ++i)
		{
			// Recursing means only non-composite components end up in target.
			if(this.getItem(i) instanceof CompositeComponent)
			{
				((CompositeComponent)this.getItem(i)).collectLeaves(target);
			}
			else
			{
				target.add(this.getItem(i));
			}
		}

	}

	// sorts by layout order so lower orders are painted first
	private void quickSort(Component[] list, int low, int high)
	{
		int left = low;
		int right = high;
		// Partitions around the middle element's y. The bounds checks keep both scans inside [low,
		// high], and keys equal to the pivot are swapped so both indices keep moving.
		int pivot = list[(low + high) / 2].position.y;

		while(true)
		{
			while(list[left].position.y < pivot && left < high)
			{
				++left;
			}

			while(list[right].position.y > pivot && right > low)
			{
				--right;
			}

			if(left <= right)
			{
				Component swap = list[left];
				list[left] = list[right];
				list[right] = swap;
				++left;
				--right;
			}

			// Once the indices cross, [low, right] and [left, high] are sorted separately;
			// single-element ranges are skipped.
			if(left > right)
			{
				if(low < right)
				{
					this.quickSort(list, low, right);
				}

				if(high > left)
				{
					this.quickSort(list, left, high);
				}

				return;
			}
		}
	}
}
