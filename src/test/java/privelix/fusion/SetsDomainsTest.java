/*
 * Checks size, element names, slicing and comparison for integer, grid, string and product sets.
 * It also checks that invalid domain ranges are refused, that indexes shift between 0-based and
 * 1-based, the order argsort produces, and when an index counter reaches its end.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import privelix.fusion.Utils.Tools;

/** Sets, domains and index helpers. */
class SetsDomainsTest {

  @Test
  void setsNameAndSliceTheirElements() {
    Set ints = Set.make(4);
    assertEquals(4, ints.getSize());
    assertEquals("2", ints.getname(2));
    assertEquals(2, ints.slice(1, 3).getSize());
    // The slice end 5 lies past the four elements.
    assertThrows(SliceError.class, () -> ints.slice(3, 5));

    Set grid = Set.make(2, 3);
    assertEquals(6, grid.getSize());
    // Flat index 5 of a 2x3 grid is row 5 / 3 = 1, column 5 % 3 = 2.
    assertArrayEquals(new int[] {1, 2}, grid.idxtokey(5));
    assertEquals("1,2", grid.getname(5));
    Set block = grid.slice(new int[] {0, 1}, new int[] {2, 3});
    assertEquals(2, block.dim(0));
    assertEquals(2, block.dim(1));

    Set names = Set.make(new String[] {"a", "b", "c"});
    assertEquals("b", names.getname(1));
    Set tail = names.slice(1, 3);
    assertEquals(2, tail.getSize());
    assertEquals("b", tail.getname(0));
    assertEquals("c", tail.indexToString(1));

    Set product = Set.make(Set.make(2), names);
    assertEquals(6, product.getSize());
    // Flat index 4 of the 2 x 3 product is (1, 1), named by the integer 1 and the string "b".
    assertEquals("1,b", product.indexToString(4));

    // A trailing dimension of 1 compares equal to the shorter shape, while swapped dimensions do
    // not.
    assertTrue(Set.make(3, 1).compare(Set.make(3)));
    assertFalse(Set.make(2, 3).compare(Set.make(3, 2)));
  }

  @Test
  void domainsRefuseInvalidRanges() {
    assertThrows(DomainError.class, () -> Domain.inRange(2.0, 1.0));
    assertThrows(DomainError.class, () -> Domain.inRange(new double[] {0.0, 3.0}, new double[] {1.0, 2.0}));
    // Bound arrays of lengths 2 and 1 raise a LengthError rather than a DomainError.
    assertThrows(LengthError.class, () -> Domain.inRange(new double[] {0.0, 1.0}, new double[] {1.0}));
    RangeDomain r = Domain.inRange(1.0, new double[] {2.0, 3.0});
    assertEquals(1.0, r.get_lb_item(1));
    assertEquals(3.0, r.get_ub_item(1));
  }

  @Test
  void matlabIndexesShiftBothWays() {
    assertArrayEquals(new int[] {1, 3}, MatlabUtils.toMatlabIndex(new int[] {0, 2}));
    assertArrayEquals(new long[][] {{0}, {1, 2}}, MatlabUtils.fromMatlabIndex(new long[][] {{1}, {2, 3}}));
  }

  @Test
  void argsortOrdersByOneAndTwoKeys() {
    long[] idx = {0, 1};
    Tools.argsort(idx, new int[] {5, 3}, 0, 2);
    assertArrayEquals(new long[] {1, 0}, idx);

    // Index 3 has the least d1, 0; indices 1, 2 and 4 tie on d1 = 1, and d2 = 2 puts index 4 ahead
    // of 1 and 2.
    int[] d1 = {2, 1, 1, 0, 1}, d2 = {0, 4, 4, 9, 2};
    long[] idx2 = {0, 1, 2, 3, 4};
    Tools.argsort(idx2, d1, d2, 0, 5);
    for (int k = 1; k < 5; ++k) {
      int a = (int)idx2[k-1], b = (int)idx2[k];
      assertTrue(d1[a] < d1[b] || d1[a] == d1[b] && d2[a] <= d2[b]);
    }
    assertEquals(3, idx2[0]);
    assertEquals(4, idx2[1]);
  }

  @Test
  void indexCounterEndsAfterTheLastElement() {
    IndexCounter ic = new IndexCounter(Set.make(2, 3));
    // Five increments reach the last of the six elements without ending; the sixth moves past it.
    for (int k = 0; k < 5; ++k)
      ic.inc();
    assertFalse(ic.atEnd());
    ic.inc();
    assertTrue(ic.atEnd());
  }
}
