package privelix.fusion;

/** A PSDVariable
 */
public class PSDVariable extends ModelVariable
{
    /**
     * coneidx is the first model cone of this variable, and numcones the count of consecutive
     * cones.
     */
    private int conesize,coneidx,numcones;

    /**
     * Used internally.
     */
    protected class UNIQUE_IDENT
    {
        public UNIQUE_IDENT() {}
    }

    /** The class constructor.
     *  @param m       Parent model instance.
     *  @param name    Variable name.
     @param cone_size    Side length of each cone.
     */
    protected PSDVariable(Model m, String name, int cone_size, int coneidx, int numcones,long offs)
    {
        // The shape is a single conesize×conesize square, regardless of numcones.
        super(m,name,new NDSet(cone_size,cone_size),offs);
        this.conesize = cone_size;
        this.coneidx = coneidx;
        this.numcones = numcones;
    }

	/** Get the primal solution level values.
            @param key The requested element.
            @param offset The offset of the elements to return.
            @param target Result destination storage (will be returned
             at indexes starting from offset).
            @throws SolutionError Thrown if the requested solution is undefined.
         */
        @Override
	protected void level_values(long[] key, int offset, double[] target) throws SolutionError
	{
                double[][] barx = model.getSolution_barx(SolutionType.Default);
                long inst;
                long i,j;
                int nnz = conesize*conesize;
                for (int ii = 0, nelems = key.length; ii < nelems; ii++)
                {
                    // Here the key is relative to the variable, and the cone offset coneidx is
                    // added only at the lookup.
                    inst = key[ii]/nnz;
                    i = key[ii] - inst*nnz;
                    j = i % conesize;
                    i = i / conesize;

                    if (j > i)
                        target[offset+ii] = barx[(int)(coneidx+inst)][(int)(i*conesize + j - (i*(i+1))/2)];
                    else
                        target[offset+ii] = barx[(int)(coneidx+inst)][(int)(j*conesize + i - (j*(j+1))/2)];
                }
	}

	/** Get the primal solution level values.
            @param first  The first (flat indexed) element of the result.
            @param shape  Shape of the requested block.
            @param sparsity   Requested incremental skip size.
            @param offset Offset of the result allocation block.
            @param target Result destination storage (will be returned
             at indexes starting from 0).
            @throws SolutionError Thrown if the requested solution is undefined.
         */
        @Override
	protected void level_values(long first,  int[] shape, long[] sparsity, int offset, double[] target) throws SolutionError
	{
            long nitems = 1;
            double[][] barx = model.getSolution_barx(SolutionType.Default);
            long i,j,inst;
            int nnz = conesize*conesize;
            // IndexCounter walks the flat positions for first, shape and sparsity; the loop bound
            // below comes from the product of shape.
            IndexCounter idxit = new IndexCounter(first,shape,sparsity);
            // The element count loops over the length of sparsity, so shape must have at least
            // that many entries.
            for (int k = 0, kend = sparsity.length; k < kend; ++k)
                nitems *= shape[k];

            for (long k = 0; k < nitems; ++k)
            {
                inst = idxit.get()/nnz;
                i    = idxit.get() - inst*nnz;
                j    = i % conesize;
                i    = i / conesize;

                if (j > i)
                    target[(int)k] = barx[(int)(coneidx+inst)][(int)(i*conesize + j - (i*(i+1))/2)];
                else
                    target[(int)k] = barx[(int)(coneidx+inst)][(int)(j*conesize + i - (j*(j+1))/2)];

                idxit.inc();
            }
        }

	/** Get the dual solution level values.
            @param key The requested element.
            @param offset The offset of the elements to return.
            @param target Result destination storage (will be returned
             at indexes starting from offset).
            @throws SolutionError Thrown if the requested solution is undefined.
         */
        @Override
	protected void dual_values(long[] key, int offset, double[] target) throws SolutionError
	{
            double[][] bars = model.getSolution_bars(SolutionType.Default);
            long inst;
            long i,j;
            int nnz = conesize*conesize;

            for (int ii = 0, nelems = key.length; ii < nelems; ii++)
            {
                inst = key[ii]/nnz;
                i = key[ii] - inst*nnz;
                j = i % conesize;
                i = i / conesize;

                if (j > i)
                    target[offset+ii] = bars[(int)(coneidx+inst)][(int)(i*conesize + j - (i*(i+1))/2)];
                else
                    target[offset+ii] = bars[(int)(coneidx+inst)][(int)(j*conesize + i - (j*(j+1))/2)];
            }
        }	

	/** Get the dual solution level values.
            @param first  The first (flat indexed) element of the result.
            @param shape  Shape of the requested block.
            @param sparsity   Requested incremental skip size.
            @param offset Offset of the result allocation block.
            @param target Result destination storage (will be returned
             at indexes starting from 0).
            @throws SolutionError Thrown if the requested solution is undefined.
         */
        @Override
	protected void dual_values(long first,  int[] shape, long[] sparsity, int offset, double[] target) throws SolutionError
	{
            long nitems = 1;
            double[][] bars = model.getSolution_bars(SolutionType.Default);
            long i,j,inst;
            int nnz = conesize*conesize;
            IndexCounter idxit = new IndexCounter(first,shape,sparsity);
            for (int k = 0, kend = sparsity.length; k < kend; ++k)
                nitems *= shape[k];

            for (long k = 0; k < nitems; ++k)
            {
                inst = idxit.get()/nnz;
                i    = idxit.get() - inst*nnz;
                j    = i % conesize;
                i    = i / conesize;

                if (j > i)
                    target[(int)k] = bars[(int)(coneidx+inst)][(int)(i*conesize + j - (i*(i+1))/2)];
                else
                    target[(int)k] = bars[(int)(coneidx+inst)][(int)(j*conesize + i - (j*(j+1))/2)];

                idxit.inc();
            }
        }

    @Override
    protected void inst(long index,long pos,int[] nidx,int[] barsubi,int[] barsubj)
    {
        // convert it to cone_id, row, col
        if (index < 0 || index >= shape.size)
            throw new IndexError("Index out of bounds");
        // The product ncone*conesize*conesize is done in int arithmetic, and idx1 is the offset
        // within that cone.
        int ncone = (int)(index / (conesize*conesize));
        long idx1 = index - (ncone*conesize*conesize);

        // The cone is encoded as a negative number, -(1 + model cone index), so even cone 0 gives
        // a value below zero, -1.
        nidx[(int)pos] = -(1 + coneidx+ ncone);
        // The row and column come from the offset using the shape's second dimension, which is
        // conesize.
        barsubi[(int)pos] = ((int)idx1) / shape.dim(1);
        barsubj[(int)pos] = ((int)idx1) - (barsubi[(int)pos]*shape.dim(1));

        // Put in lower triangular
        if (barsubi[(int)pos] < barsubj[(int)pos])
        {
            int tmp = barsubi[(int)pos];
            barsubi[(int)pos] = barsubj[(int)pos];
            barsubj[(int)pos] = tmp;
        }
    }
}
