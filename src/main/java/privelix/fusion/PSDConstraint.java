package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/** PSD constraint
 */
public class PSDConstraint extends ModelConstraint
{
    /**
     * coneidx is the first cone of this constraint in the model's barx/bars tables, and numcones
     * is how many consecutive cones it spans.
     */
    private int coneidx,conesize,numcones;

    /**
     * Used internally.
     */
    protected class UNIQUE_IDENT
    {
        public UNIQUE_IDENT() {}
    }

    /** The class constructor.
     *  @param m       Parent model instance.
     *  @param n         Constraint name.
     *  @param sh        Shape.
     @param nidxi        Native indexes.
     @param cone_size    Side length of each cone.
     */
    protected PSDConstraint(Model m, String n, Set sh,int[] nidxi,int cone_size,int coneidx,int numcones,
            long[] ptr, int[] subj,
            double[] cof, double[] bfix, int[] nativeShape, int[] barsubi, int[] barsubj,
            int[][] barsymmatidx)
    {
        super(m,n,sh,nidxi,ptr,subj,cof,bfix,barsubi,barsubj,barsymmatidx);
        this.coneidx = coneidx;
        this.conesize = cone_size;
        this.numcones = numcones;
    }


	/** Get the primal solution level values.
            @param key The requested element.
            @param offset The offset of the elements to return.
            @param target Result destination storage (will be returned
             at indexes starting from 0).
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
                    // Each cone takes conesize*conesize flat keys, so key/nnz picks the cone and
                    // coneidx moves it to the model-wide cone index. With conesize 3 and key 13
                    // this gives cone 1 + coneidx and offset 4.
                    inst = key[ii]/nnz + coneidx;
                    // Offset inside the cone's full square. The cone that was added is subtracted
                    // back out, so this equals key % nnz.
                    i = key[ii] - (inst - coneidx)*nnz;
                    j = i % conesize;
                    i = i / conesize;

                    // The solution keeps only one triangle, packed column by column. (i,j) and
                    // (j,i) read the same entry, so the smaller index picks the column. For
                    // conesize 3 and (0,2) the packed slot is 0*3 + 2 - 0 = 2.
                    if (j > i)
                        target[ii] = barx[(int)inst][(int)(i*conesize + j - (i*(i+1))/2)];
                    else
                        target[ii] = barx[(int)inst][(int)(j*conesize + i - (j*(j+1))/2)];
                }
	}

	/** Get the primal solution level values.
            @param first  The first (flat indexed) element of the result.
            @param dims   Shape of the requested block.
            @param incs   Requested incremental skip size.
            @param offset Offset of the result allocation block.
            @param target Result destination storage (will be returned
             at indexes starting from 0).
            @throws SolutionError Thrown if the requested solution is undefined.
         */
        @Override
	protected void level_values(long first,  int[] dims, long[] incs, int offset,
                double[] target) throws SolutionError
	{
            // Total element count of the block, the product of dims. An empty dims array gives 1,
            // so exactly one element is read.
            long last = 1;

            final int nd = incs.length;
            // pos is a mixed-radix counter over dims, with pos[0] as the fastest digit. flatpos[d]
            // is the flat position where digit d was last reset.
            final int[] pos = new int[nd];
            final long[] flatpos = new long[nd];
            double[][] barx = model.getSolution_barx(SolutionType.Default);
            long i,j,inst;
            int nnz = conesize*conesize;

            for (int k = 0; k < nd; ++k)
                flatpos[k] = first;
            for (int k = 0; k < nd; ++k)
                last *= dims[k];

            for (long linidx = 0; linidx < last; ++linidx)
            {
                // Unlike the keyed overload, inst here is relative to this constraint, and coneidx
                // is added at the lookup.
                inst = flatpos[0]/nnz;        // flat constraint instance to get
                i    = flatpos[0] - inst*nnz;
                j    = i % conesize;
                i    = i / conesize;

                if (j > i)
                    target[(int)linidx] = barx[(int)(coneidx+inst)][(int)(i*conesize + j - (i*(i+1))/2)];
                else
                    target[(int)linidx] = barx[(int)(coneidx+inst)][(int)(j*conesize + i - (j*(j+1))/2)];

                ++pos[0];
                // The fastest digit belongs to the last dimension: it steps by the last entry of
                // incs and wraps at the last entry of dims, so pos runs in reverse order to both.
                flatpos[0] += incs[nd-1];

                int d;
                // Carry: each digit that reaches its dimension resets to zero and bumps the next
                // one. The next digit's start moves by its own increment.
                for (d = 0; d < nd-1 && pos[d] == dims[nd-1-d]; ++d)
                {
                    pos[d] = 0;
                    ++pos[d+1];
                    flatpos[d+1] += incs[nd-2-d];
                }

                // After a carry, the lower digits restart from the newly advanced start of digit
                // d. Without this they would keep stepping from stale positions.
                for (int k = 0; k < d; ++k)
                    flatpos[k] = flatpos[d];
            }
        }

	/** Get the dual solution level values.
            @param key The requested element.
            @param offset The offset of the elements to return.
            @param target Result destination storage (will be returned
             at indexes starting from 0).
            @throws SolutionError Thrown if the requested solution is undefined.
         */
        @Override
	protected void dual_values(long[] key, int offset, double[] target) throws SolutionError
	{
            // This reads the dual matrices from getSolution_bars, indexed as in the primal version.
            double[][] bars = model.getSolution_bars(SolutionType.Default);
            long inst;
            long i,j;
            int nnz = conesize*conesize;

            for (int ii = 0, nelems = key.length; ii < nelems; ii++)
            {
                inst = key[ii]/nnz + coneidx;
                i = key[ii] - (inst - coneidx)*nnz;
                j = i % conesize;
                i = i / conesize;

                if (j > i)
                    target[ii] = bars[(int)inst][(int)(i*conesize + j - (i*(i+1))/2)];
                else
                    target[ii] = bars[(int)inst][(int)(j*conesize + i - (j*(j+1))/2)];
            }
        }	

	/** Get the dual solution level values.
            @param first  The first (flat indexed) element of the result.
            @param dims   Shape of the requested block.
            @param incs   Requested incremental skip size.
            @param offset Offset of the result allocation block.
            @param target Result destination storage (will be returned
             at indexes starting from 0).
            @throws SolutionError Thrown if the requested solution is undefined.
         */
        @Override
	protected void dual_values(long first,  int[] dims, long[] incs, int offset,
                double[] target) throws SolutionError
	{
            long last = 1;

            final int nd = incs.length;
            final int[] pos = new int[nd];
            final long[] flatpos = new long[nd];
            double[][] bars = model.getSolution_bars(SolutionType.Default);
            long i,j,inst;
            int nnz = conesize*conesize;

            for (int k = 0; k < nd; ++k)
                flatpos[k] = first;
            for (int k = 0; k < nd; ++k)
                last *= dims[k];

            for (long linidx = 0; linidx < last; ++linidx)
            {
                inst = flatpos[0]/nnz;        // flat constraint instance to get
                i    = flatpos[0] - inst*nnz;
                j    = i % conesize;
                i    = i / conesize;

                if (j > i)
                    target[(int)linidx] = bars[(int)(coneidx+inst)][(int)(i*conesize + j - (i*(i+1))/2)];
                else
                    target[(int)linidx] = bars[(int)(coneidx+inst)][(int)(j*conesize + i - (j*(j+1))/2)];

                ++pos[0];
                flatpos[0] += incs[nd-1];

                int d;
                for (d = 0; d < nd-1 && pos[d] == dims[nd-1-d]; ++d)
                {
                    pos[d] = 0;
                    ++pos[d+1];
                    flatpos[d+1] += incs[nd-2-d];
                }

                for (int k = 0; k < d; ++k)
                    flatpos[k] = flatpos[d];
            }
        }

    @Override
    protected void add_fx(long[] ldx,double[] fxval,long pick_offs,int offset,int count)
    {
        // fxval is indexed by ldx relative to pick_offs, the same slot as nativeindexes, so both
        // arrays line up element for element.
        double[] fx_reorg = new double[count];
        int[] nativeidx   = new int[count];
        for (int ii = 0; ii < count; ++ii)
        {
            nativeidx[ii] = nativeindexes[(int)(ldx[offset+ii]-pick_offs)];
        }
        for(int ii=0; ii < fx_reorg.length; ++ii)
        {
            // The value is negated before it becomes a fixed bound on the native constraint.
            fx_reorg[ii] = -fxval[(int)(ldx[offset+ii]-pick_offs)];
        }
        model.task_con_putboundlist_fx(nativeidx,fx_reorg);
    }

    @Override
    protected void toStringArray(long[] idx,long offset,String[] out)
    {
        for (int ii=0; ii < idx.length; ++ii)
        {
            // Every index is checked before any output is written, so a bad index leaves out
            // untouched.
            if (idx[ii] < 0 || idx[ii] >= shape.size)
                throw new IndexError("Constraint index out of bounds");
        }
        if (idx.length + offset > out.length)
            throw new LengthError("Result array is too small to hold the result");

        long i,j;
        long ci;
        int p = 0;
        final StringBuffer sb = new StringBuffer();

        for (int t=0,tend=idx.length; t < tend; ++t)
        {
            // Only the position inside one cone is used here, so the cone number is dropped and
            // the row/column split follows.
            i = idx[t] % (conesize*conesize); j = i % conesize; i = i / conesize;
            
            // index into the lower triangular part
            if (i > j)
                ci = (i*(i+1))/2 + j;
            else
                ci = (j*(j+1))/2 + i;

            int nidx = nativeindexes[(int)ci];
            // ci does not increase over a full square, so the rows before ci are skipped from the
            // start each time.
            for (p = 0; p < cache.subi.length && cache.subi[p] < ci; ++p) {}
            int pstart = p;
            while (p < cache.subi.length && cache.subi[p] == ci) ++p;

            sb.clear().a(name).a("[").a(shape.indexToString(idx[t])).a("] : ");

            for (int l = pstart; l < p; ++l)
            {
                double coeff = cache.cof[l];
                // A coefficient of zero prints no sign but still prints the variable.
                if (coeff > 0)
                {
                    sb.a(" + ").a(coeff).a(" ");
                }
                else if (coeff < 0)
                {
                    sb.a(" - ").a(-coeff).a(" ");
                }

                model.nativeVarToStr(cache.subj[l], sb);
            }

            if (cache_bfix != null)
                if (cache_bfix[(int)ci] > 0)
                {
                    sb.a(" + ").a(cache_bfix[(int)ci]);
                }
                else if (cache_bfix[(int)ci] < 0)
                {
                    sb.a(" + ").a(cache_bfix[(int)ci]);
                }
            sb.a(" ");

            domainToString(idx[t],sb);

            out[(int)(t+offset)] = sb.toString();
        }
    }

    /**
     * Used internally.
     * @param ind Linear index of the element.
     * @param out Buffer receiving the description.
     */
    @Override
    protected void domainToString(long ind,StringBuffer out)
    {
        // The description uses the constraint's own shape to turn the index into a tuple.
        int[] key = shape.idxtokey(ind);
        out.a(" : element (").a(key[0]);
        for (int dim=1; dim < key.length; ++dim)
            out.a(",").a(key[dim]);
        out.a(") in a positive semi-definite cone of size (").a(shape.dim(0));
        for (int dim=1; dim < key.length; ++dim)
            out.a(",").a(shape.dim(dim));
        out.a(")");
    }
}
