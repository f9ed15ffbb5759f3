/*
 * Wraps a Hashtable from boxed long keys to int values; getItem returns -1 for an absent key, so a
 * stored -1 can only be told apart through hasItem.
 */
package privelix.fusion.Utils;

import java.util.Hashtable;

// Hashing map from long to int.
public class IntMap
{
  private Hashtable<Long,Integer> map = new Hashtable<Long,Integer>();

  public boolean hasItem(long key)
  {
    return map.get(key) != null;
  }

  public int getItem(long key)
  {
    Integer v = map.get(key);
    if (v == null)
      return -1;
    else
      return v;
  }

  public void setItem(long key, int value)
  {
    map.put(key,value);
  }

  public int size()
  {
    return map.size();
  }
}
