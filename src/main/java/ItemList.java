/**
 * A growable list of objects. Its array and size are public, because callers read and shift them
 * directly. get returns null for an index past the size, and indexOf compares with equals.
 */
public final class ItemList
{
	public Object[] elements;
	public int size;

	public ItemList()
	{
		this(10);
	}

	public ItemList(int capacity)
	{
		this.elements = new Object[capacity > 0 ? capacity : 1];
	}

	public final void add(Object item)
	{
		if(this.size == this.elements.length)
		{
			Object[] grown = new Object[this.size * 2];
			System.arraycopy(this.elements, 0, grown, 0, this.size);
			this.elements = grown;
		}
		this.elements[this.size++] = item;
	}

	public final Object get(int index)
	{
		return index >= 0 && index < this.size ? this.elements[index] : null;
	}

	public final int indexOf(Object item)
	{
		for(int i = 0; i < this.size; ++i)
		{
			if(item == null ? this.elements[i] == null : item.equals(this.elements[i]))
			{
				return i;
			}
		}
		return -1;
	}

	public final void removeAt(int index)
	{
		System.arraycopy(this.elements, index + 1, this.elements, index, this.size - index - 1);
		this.elements[--this.size] = null;
	}

	public final Object[] toArray(Object[] target)
	{
		System.arraycopy(this.elements, 0, target, 0, this.size);
		return target;
	}
}
