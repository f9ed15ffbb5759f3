/*
 * Collects text in one StringBuilder through chainable calls: each append returns this buffer so
 * calls can be strung together, and the text grows until toString reads it or consolePrint prints
 * and empties it. Inside this package the name refers to this class, not to
 * java.lang.StringBuffer.
 */
package privelix.fusion.Utils;

public class StringBuffer
{
  private StringBuilder sb;
  
  public StringBuffer()
  {
    this.sb = new StringBuilder();
  }

  public StringBuffer clear()
  {
    // setLength(0) drops the text but keeps the allocated capacity for reuse.
    this.sb.setLength(0);
    return this;
  }

  // The a(...) methods append a value and return this buffer.
  public StringBuffer a(int v)
  {
    this.sb.append(v);
    return this;
  }
  
  public StringBuffer a(long v)
  {
    this.sb.append(v);
    return this;
  }

  public StringBuffer a(double v)
  {
    this.sb.append(v);
    return this;
  }

  public StringBuffer a(String v)
  {
    this.sb.append(v);
    return this;
  }

  public StringBuffer a(boolean v)
  {
    this.sb.append(v);
    return this;
  }

  /**
   * Formats an array as [a,b,c]; null gives <null> and an empty array gives [], so the three cases
   * stay distinguishable in the output.
   */
  public StringBuffer a(String[] v)
  {
    if (v == null) 
      this.sb.append("<null>");
    else if (v.length > 0)
    {
      this.sb.append('[');
      // The first element is written before the loop so that commas fall only between elements,
      // e.g. {"x","y"} appends [x,y].
      this.sb.append(v[0]);
      for (int i = 1; i < v.length; ++i)
      {
        this.sb.append(',');
        this.sb.append(v[i]);
      }
      this.sb.append(']');
    }
    else
      this.sb.append("[]");
    return this;
  }

  /**
   * Same format as the String[] overload; for example {1,2,3} appends [1,2,3].
   */
  public StringBuffer a(int[] v)
  {
    if (v == null) 
      this.sb.append("<null>");
    else if (v.length > 0)
    {
      this.sb.append('[');
      this.sb.append(v[0]);
      for (int i = 1; i < v.length; ++i)
      {
        this.sb.append(',');
        this.sb.append(v[i]);
      }
      this.sb.append(']');
    }
    else
      this.sb.append("[]");
    return this;
  }

  public StringBuffer a(long[] v)
  {
    if (v == null) 
      this.sb.append("<null>");
    else if (v.length > 0)
    {
      this.sb.append('[');
      this.sb.append(v[0]);
      for (int i = 1; i < v.length; ++i)
      {
        this.sb.append(',');
        this.sb.append(v[i]);
      }
      this.sb.append(']');
    }
    else
      this.sb.append("[]");
    return this;
  }

  public StringBuffer a(double[] v)
  {
    if (v == null) 
      this.sb.append("<null>");
    else if (v.length > 0)
    {
      this.sb.append('[');
      this.sb.append(v[0]);
      for (int i = 1; i < v.length; ++i)
      {
        this.sb.append(',');
        this.sb.append(v[i]);
      }
      this.sb.append(']');
    }
    else
      this.sb.append("[]");
    return this;
  }


  public StringBuffer lf()
  {
    this.sb.append("\n");
    return this;
  }

  public String toString()
  {
    return this.sb.toString();
  }

  /**
   * Prints the collected text plus a newline to standard output, then empties the buffer so the
   * next message starts fresh.
   */
  public StringBuffer consolePrint()
  {
    System.out.println(this.sb.toString());
    this.clear();
    return this;
  }
}
