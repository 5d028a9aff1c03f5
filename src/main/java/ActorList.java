// An ordered, growing list of actors.
public class ActorList
{

  public Actor items[] = new Actor[16];
  public int size;

  public void add(Actor actor)
  {
    insert(actor, size);
  }

  public void insert(Actor actor, int index)
  {
    if (size == items.length)
    {
      Actor grown[] = new Actor[size * 2];
      System.arraycopy(items, 0, grown, 0, size);
      items = grown;
    }
    System.arraycopy(items, index, items, index + 1, size - index);
    items[index] = actor;
    size++;
  }

  // Does nothing when the actor is absent; the others keep their order.
  public void remove(Actor actor)
  {
    for (int i = 0; i < size; i++)
    {
      if (items[i] == actor)
      {
        System.arraycopy(items, i + 1, items, i, size - i - 1);
        items[--size] = null;
        return;
      }
    }
  }

  public Actor get(int i)
  {
    return items[i];
  }

  public void clear()
  {
    for (int i = 0; i < size; i++)
      items[i] = null;
    size = 0;
  }

  // Makes list hold the same actors in the same order.
  public void copyTo(ActorList list)
  {
    list.clear();
    for (int i = 0; i < size; i++)
      list.add(items[i]);
  }

}
