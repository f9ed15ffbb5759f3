/*
 * Wraps one solver Task as the base of a model. The task is created on a single Env that is built
 * lazily and shared by all models. Java-side lists and name maps of Variable and Constraint
 * objects sit alongside the task, together with protected helpers that append variables,
 * constraints, cones and matrix variables, set bounds, coefficients and the objective, and read
 * info items. The bound, linear coefficient and objective setters clear synched. task_solve copies
 * every defined solution into sol_itr, sol_bas and sol_itg and sets synched only when it fully
 * succeeds. Checked solver exceptions are mostly rethrown as UnexpectedError, and dispose releases
 * the task once.
 */
package privelix.fusion;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import privelix.Env;
import privelix.Env.prosta;
import privelix.Env.rescode;
import privelix.Env.solsta;
import privelix.Env.soltype;
import privelix.PrivelixException;
import privelix.Stream;
import privelix.Task;
import privelix.Warning;
import privelix.fusion.Utils.Tools;

public class BaseModel {

    /**
     * Created on the first globalEnv call and reused by every later model.
     */
    private static Env _global_env = null;

    /**
     * Incremented by each globalEnv call and decremented once per disposed model.
     */
    private static int env_counter = 0;

    private Task task;

    /**
     * Trims the task back to earlier counts by removing every cone, variable, constraint and
     * matrix variable above the given count, in that order. For example, numvar=10 with 13
     * variables in the task passes Tools.range(10,13) to removevars, dropping the three appended
     * ones. A count at or above the current one leaves that kind untouched.
     */
    protected void task_cleanup(int numvar,int numcon,int numcone,int numbaru) {
        try {
            int _numvar = task.getnumvar();
            int _numcon = task.getnumcon();
            int _numcone = task.getnumcone();
            int _numbaru = task.getnumbarvar();
            
            if (numcone < _numcone) {
                int[] sub = Tools.range(numcone,_numcone);
                task.removecones(sub);
            }
            if (numvar < _numvar) {
                int[] sub = Tools.range(numvar,_numvar);
                task.removevars(sub);
            }
            if (numcon < _numcon) {
                int[] sub = Tools.range(numcon,_numcon);
                task.removecons(sub);
            }
            if (numbaru < _numbaru) {
                int[] sub = Tools.range(numbaru,_numbaru);
                task.removebarvars(sub);
            }
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }
    
    /**
     * Both parameters are left set on the task after the write, so later writes inherit them.
     */
    protected void task_write(String filename) {
        try {
            task.putintparam(Env.iparam.opf_write_solutions,1);
            task.putintparam(Env.iparam.write_ignore_incompatible_items,1);
            task.writedata(filename);
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    private final String modelname;
    private ObjectiveSense objSense;

    private FlatExpr objexpr;
    
    private List< Variable > vars;
    private List< Constraint > cons;
    /**
     * Only named entries are mapped; unnamed ones live only in the lists.
     */
    private TreeMap<String,Variable> varNameMap;
    private TreeMap<String,Constraint> conNameMap;

    protected Variable get_variable(String name) { return varNameMap.get(name); }
    protected Constraint get_constraint(String name) { return conNameMap.get(name); }

    
    /**
     * A null name returns false without touching the map.
     */
    protected boolean hasVariable(String name) { return (name != null && varNameMap.get(name) != null); }
    protected boolean hasConstraint(String name) { return (name != null && conNameMap.get(name) != null); }

    /**
     * The null check keeps null out of the TreeMap. A repeated name replaces the mapped entry,
     * while both objects stay in the list.
     */
    protected void addVariable(String name,Variable var) {
        if (name != null)
            varNameMap.put(name,var);
        vars.add(var);
    }
    protected void addConstraint(String name,Constraint var) {
        if (name != null)
            conNameMap.put(name,var);
        cons.add(var);
    }
    
    protected int numVariable()   { return vars.size(); }
    protected int numConstraint() { return cons.size(); }
    
    /**
     * The new index equals the variable count before the append, so with 4 variables the call
     * returns 4. RelationKey picks the bound key: IsFree gives a free variable with zero values,
     * LessThan an upper bound, GreaterThan a lower bound. Any other key fixes the variable at
     * bound for both sides.
     */
    public int alloc_linearvar(String name,RelationKey rel,double bound) {
        synched = false;
        try {
            int idx = task.getnumvar();
            task.appendvars(1);
            if (name != null)
                task.putvarname(idx,name);
            switch (rel) {
            case IsFree: task.putbound(Env.accmode.var,idx,Env.boundkey.fr,0.0,0.0);break;
            case LessThan: task.putbound(Env.accmode.var,idx,Env.boundkey.up,0.0,bound);break;
            case GreaterThan: task.putbound(Env.accmode.var,idx,Env.boundkey.lo,bound,0.0);break;
            default:
                task.putbound(Env.accmode.var,idx,Env.boundkey.fx,bound,bound);break;
            }
           
            return idx;
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }
    
    /**
     * Appends one variable bounded by lb and ub under the ranged key and returns its index, the
     * count before the append.
     */
    public int alloc_rangedvar(String name,double lb,double ub) {
        synched = false;
        try {
            int idx = task.getnumvar();
            task.appendvars(1);
            if (name != null)
                task.putvarname(idx,name);
            task.putbound(Env.accmode.var,idx,Env.boundkey.ra,lb,ub);
            return idx;
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    /**
     * The counter is incremented even when the Env already exists, so each call pairs with one
     * decrement in dispose.
     */
    static protected Env globalEnv() {
        try { 
            if (_global_env == null) {
                _global_env = new Env();
                _global_env.init();
            }
            ++env_counter;
            return _global_env;
        } 
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }
    
    /**
     * If any setup step throws, succeeded stays false and the finally block disposes the fresh
     * task and nulls the field before the exception propagates.
     */
    protected BaseModel(String modelname,String licensefile) {
        this.modelname = modelname;
        
        task = new Task(globalEnv(),0,0);
        boolean succeeded = false;
        try {
            task.putintparam(Env.iparam.log_expand,  0);
            if (modelname != null)
                task.puttaskname(modelname);
            this.vars = new LinkedList<Variable>();
            this.cons = new LinkedList<Constraint>();
            this.varNameMap = new TreeMap<String,Variable>();
            this.conNameMap = new TreeMap<String,Constraint>();
            this.logwriter = null;
            
            // The callback reads logwriter on every message, so task_setLogHandler can switch or
            // silence the output at any time. IOExceptions from the writer are dropped, and each
            // message is flushed at once.
            task.set_Stream(Env.streamtype.log,new Stream () {
                public void stream(String msg) {
                    if (logwriter != null) {
                        try { logwriter.write(msg); logwriter.flush(); }
                        catch (IOException e) { }
                    }
                    
                }
            });
            succeeded = true;
        }
        finally {
            if (!succeeded) {
                task.dispose();
                task = null;
            }
                
        }
    }
    protected void task_put_param(String param,String value) {
        task.putnastrparam(param,value);
    }
    
    protected void task_put_param(String param,double value) {
        task.putnadouparam(param,value);
    }
    protected void task_put_param(String param,int value) {
        task.putnaintparam(param,value);
    }
    
    /**
     * The name is mapped through SolverInfo; an unknown name yields null and becomes a NameError
     * before the task is queried.
     */
    protected double task_get_dinf(String param) {
        Env.dinfitem code = SolverInfo.getdouinf(param);
        if (code == null) throw new NameError("Invalid double info name");
        return task.getdouinf(code);
    }
    
    protected int task_get_iinf(String param) {
        Env.iinfitem code = SolverInfo.getintinf(param);
        if (code == null) throw new NameError("Invalid integer info name");
        return task.getintinf(code);
    }
    
    protected long task_get_liinf(String param) {
        Env.liinfitem code = SolverInfo.getlintinf(param);
        if (code == null) throw new NameError("Invalid long integer info name");        
        return task.getlintinf(code);
    }

    private Writer logwriter;
    protected void task_setLogHandler(Writer w) {
        logwriter = w;
    }

    protected boolean synched;
    
    /**
     * sub needs last-first+1 entries, and row first+i spans sub[i] to sub[i+1] in subj and cof.
     * For example, first=3, last=5, sub={0,2,5} sets row 3 from entries 0..1 and row 4 from
     * entries 2..4. The long offsets are narrowed to int.
     */
    protected void task_putarowslice(int first,int last,long[] sub, int[] subj,double[] cof) {
        synched = false;
        try {
            int sz = last-first;
            int[] surow = new int[sz];
            int[] eurow = new int[sz];
            int[] arow = new int[sz];
            for(int i = 0;i<sz;++i)  {
                arow[i] = i+first;
                surow[i] = (int)sub[i];
                eurow[i] = (int)sub[i+1];
            }

            task.putarowlist(arow,surow,eurow,subj,cof);
        }
        catch (PrivelixException e) {            
            throw new UnexpectedError(e.toString());
        }
    }
    
    /**
     * Each array must hold at least num entries. A longer one is copied down to its first num; one
     * of exact length is passed as is.
     */
    protected void task_putaijlist(int[] subi,int[] subj,double[] cof,long num) {
        synched = false;

        int[] _subi = subi;
        int[] _subj = subj;
        double[] _cof = cof;
        
        if (subi.length != num) {
            _subi = new int[(int)num];
            System.arraycopy(subi,0,_subi,0,(int)num);
        }
        if (subj.length != num) {
            _subj = new int[(int)num];
            System.arraycopy(subj,0,_subj,0,(int)num);
        }
        if (cof.length != num) {
            _cof = new double[(int)num];
            System.arraycopy(cof,0,_cof,0,(int)num);
        }

        try {
            task.putaijlist(_subi,_subj,_cof);
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    /**
     * The index the task returns as a long is narrowed to int.
     */
    protected int task_append_barmatrix(int dim,int[] subi,int[] subj,double[] weights) {
        return (int)task.appendsparsesymmat(dim,subi,subj,weights);
    }
    
    /**
     * Links a single stored matrix with weight 1.0.
     */
    protected void task_putbaraij(int conidx,int varidx,int matidx) {
        long[] matidx_ = new long[] {matidx};
        double[] weight = new double[] {1.0};
        task.putbaraij(conidx,varidx,matidx_,weight);
    }

    /**
     * Widens each matrix index to long and gives each one weight 1.0.
     */
    protected void task_putbaraij(int conidx,int varidx,int[] matidx) {
        long[] matidx_ = new long[matidx.length];
        for(int i = 0;i<matidx.length;++i) matidx_[i] = matidx[i];
        double[] weight = new double[matidx.length];
        for(int i = 0;i<matidx.length;++i) weight[i] = 1.0;
        task.putbaraij(conidx,varidx,matidx_,weight);
    }

    protected void task_putbarcj(int varidx,int matidx) {
        long[] matidx_ = new long[] {matidx};
        double[] weight = new double[] {1.0};
        task.putbarcj(varidx,matidx_,weight);
    }

    protected void task_putbarcj(int varidx,int[] matidx) {
        long[] matidx_ = new long[matidx.length];
        for(int i = 0;i<matidx.length;++i) matidx_[i] = matidx[i];
        double[] weight = new double[matidx.length];
        for(int i = 0;i<matidx.length;++i) weight[i] = 1.0;
        task.putbarcj(varidx,matidx_,weight);
    }

    
    /**
     * A null name is stored as an empty string instead of being passed to the task.
     */
    protected void task_putobjectivename(String name) {
        try {
            if (name != null)
                task.putobjname(name);
            else
                task.putobjname("");
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    
    /**
     * Builds a dense coefficient vector over every variable in the task, so variables missing from
     * subj get 0 and older coefficients are cleared. Repeated indices add up: subj={2,2},
     * cof={1,3} gives coefficient 4 for variable 2.
     */
    protected void task_putobjective(boolean isMaximize,int[] subj,double[] cof,double cfix) {
        synched = false;
        try {
            double[] _cof = new double[task.getnumvar()];
            int[] _sub = Tools.range(_cof.length);
            for(int i = 0;i<subj.length;++i) _cof[subj[i]] += cof[i];
            task.putclist(_sub,_cof);
            task.putcfix(cfix);
            task.putobjsense(isMaximize? Env.objsense.maximize : Env.objsense.minimize);
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    

    /**
     * Returns the index of the first new variable: with 5 variables, appending 3 returns 5 and
     * creates indices 5 to 7.
     */
    protected int task_append_var(int num) {
        try {
            int id = task.getnumvar();
            task.appendvars(num);
            return id;
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
        
    }
    
    /**
     * Appends num matrix variables, all of size dim, and returns the index of the first.
     */
    protected int task_append_barvar(int dim,int num) {
        try {
            int id = task.getnumbarvar();
            int[] barvardim = new int[num];
            for(int i = 0;i<num;++i) barvardim[i] = dim;
            task.appendbarvars(barvardim);
            return id;
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
        
    }
    
    protected int task_append_con(int num) {
        try {
            int id = task.getnumcon();
            task.appendcons(num);
            return id;
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    /**
     * Appends num quad cones with zero b entries, each given dim as its roffsets entry, and
     * returns the index of the first new cone.
     */
    protected int task_append_quadcone(int dim,int dimcone,int num) {
        try {
            int id = task.getnumcone();
            Env.conetype[] ct = new Env.conetype[num];
            int[] roffsets = new int[num];
            double[] b = new double[num];
            
            for(int i = 0;i<num;++i) ct[i] = Env.conetype.quad;
            for(int i = 0;i<num;++i) roffsets[i] = dim;
           
            task.appendconesseq(ct,b,roffsets,dimcone);
            return id;
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }

    }
    
    /**
     * Same as task_append_quadcone but with the rquad cone type.
     */
    protected int task_append_rquadcone(int dim,int dimcone,int num) {
        try {
            int id = task.getnumcone();
            Env.conetype[] ct = new Env.conetype[num];
            int[] roffsets = new int[num];
            double[] b = new double[num];
            
            for(int i = 0;i<num;++i) ct[i] = Env.conetype.rquad;
            for(int i = 0;i<num;++i) roffsets[i] = dim;
           
            task.appendconesseq(ct,b,roffsets,dimcone);
            return id;
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }

    }
    
    /**
     * Marks every listed variable as type_int; duplicates just repeat the same setting.
     */
    protected void task_var_putintlist(int[] subj) {
        try {
            Env.variabletype[] vt = new Env.variabletype[subj.length];
            for(int i = 0;i<subj.length;++i) vt[i] = Env.variabletype.type_int;
            task.putvartypelist(subj,vt);
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
        
    }
   

 

    protected int task_barvardim(int i) {
        return task.getdimbarvarj(i);
    }

    protected int task_numbarvar() {
        try { return task.getnumbarvar(); } catch (PrivelixException e) { throw new UnexpectedError(e.toString()); }
    }

    protected int task_numcon() {
        try { return task.getnumcon(); } catch (PrivelixException e) { throw new UnexpectedError(e.toString()); }
    }
    protected int task_numvar() {
        try { return task.getnumvar(); } catch (PrivelixException e) { throw new UnexpectedError(e.toString()); }
    }
    
    protected int task_numcone() {
        try { return task.getnumcone(); } catch (PrivelixException e) { throw new UnexpectedError(e.toString()); }
    }
    
    protected void task_con_name       (int i, String name) {
        try { task.putconname(i,name); } catch (PrivelixException e) { throw new UnexpectedError(e.toString()); }
    }

    protected void task_var_name(int i, String name) {
        try { task.putvarname(i,name); } catch (PrivelixException e) { throw new UnexpectedError(e.toString()); }
    }
    
    private long cumtime = 0;
    protected void task_cone_name      (int i, String name) {
        try { task.putconename(i,name); } catch (PrivelixException e) { throw new UnexpectedError(e.toString()); }
    }
    
    protected void task_barvar_name    (int i, String name) {
        try { task.putbarvarname(i,name); } catch (PrivelixException e) { throw new UnexpectedError(e.toString()); }
    }

   
    /**
     * Unlike task_putobjective, a repeated index keeps only its last coefficient: subj={2,2},
     * cof={1,3} sets 3. Unlisted variables still get 0, and the sense is left unchanged.
     */
    protected void task_putc(int[] subj,double[] cof,double cfix) {
        synched = false;
        try {
            int   numvar = task.getnumvar();
            int[] allvarsubl = new int[numvar];
            double[] c = new double[numvar];

            for(int i = 0;i<numvar;++i) 
                allvarsubl[i] = i;
            for(int i = 0;i<subj.length;++i) {
                c[subj[i]] = cof[i];
            }

            task.putclist(allvarsubl,c);
            task.putcfix(cfix);
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    /**
     * Builds num = last-first entries all using bk; first=2, last=5 gives 3.
     */
    private void task_putboundslice(Env.accmode which,int first,int last,double[] lb,double[] ub,Env.boundkey bk) {
        synched = false;
        int num = last-first;
        Env.boundkey[] bks = new Env.boundkey[num];
        for(int i = 0;i<num;++i) bks[i] = bk;
        // No bound values given: use zeros for both lower and upper
        if (lb == null && ub == null) {
            lb = new double[num];
            ub = lb;
        }
        try {
            task.putboundslice(which,first,last,bks,lb,ub);
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    protected int numVariables()   { return vars.size(); }
    protected int numConstraints() { return cons.size(); }

    /**
     * Each null array is replaced on its own by zeros of length idxs.length.
     */
    private void task_putboundlist(Env.accmode which,int[] idxs,double[] lb,double[] ub,Env.boundkey bk) {
        synched = false;
        int num = idxs.length;
        if (lb == null)
            lb = new double[num];
        if (ub == null)
            ub = new double[num];
        Env.boundkey[] bks = new Env.boundkey[num];
        for(int i = 0;i<num;++i) bks[i] = bk;
        try {
            task.putboundlist(which,idxs,bks,lb,ub);
        }
        catch (PrivelixException e) {
            throw new UnexpectedError(e.toString());
        }
    }

    /**
     * The fx, lo and up slice helpers pass rhs as both the lower and upper arrays and differ only
     * in the bound key.
     */
    protected void task_con_putboundslice_fx(int first,int last,double[] rhs) {
        synched = false;
        task_putboundslice(Env.accmode.con,first,last,rhs,rhs,Env.boundkey.fx);
    }

    protected void task_con_putboundslice_lo(int first,int last,double[] rhs) {
        synched = false;
        task_putboundslice(Env.accmode.con,first,last,rhs,rhs,Env.boundkey.lo);
    }

    protected void task_con_putboundslice_up(int first,int last,double[] rhs) {
        synched = false;
        task_putboundslice(Env.accmode.con,first,last,rhs,rhs,Env.boundkey.up);
    }

    protected void task_con_putboundslice_ra(int first,int last,double[] lb,double[] ub) {
        synched = false;
        task_putboundslice(Env.accmode.con,first,last,lb,ub,Env.boundkey.ra);
    }

    /**
     * The free key needs no values, so null arrays fall back to the shared zero array.
     */
    protected void task_con_putboundslice_fr(int first,int last) {
        synched = false;
        task_putboundslice(Env.accmode.con,first,last,null,null,Env.boundkey.fr);
    }

    protected void task_var_putboundslice_fx(int first,int last,double[] rhs) {
        synched = false;
        task_putboundslice(Env.accmode.var,first,last,rhs,rhs,Env.boundkey.fx);
    }

    protected void task_var_putboundslice_lo(int first,int last,double[] rhs) {
        synched = false;
        task_putboundslice(Env.accmode.var,first,last,rhs,rhs,Env.boundkey.lo);
    }

    protected void task_var_putboundslice_up(int first,int last,double[] rhs) {
        synched = false;
        task_putboundslice(Env.accmode.var,first,last,rhs,rhs,Env.boundkey.up);
    }

    protected void task_var_putboundslice_ra(int first,int last,double[] lb,double[] ub) {
        synched = false;
        task_putboundslice(Env.accmode.var,first,last,lb,ub,Env.boundkey.ra);
    }

    protected void task_var_putboundslice_fr(int first,int last) {
        synched = false;
        task_putboundslice(Env.accmode.var,first,last,null,null,Env.boundkey.fr);
    }

    /**
     * The list helpers skip setting synched themselves and rely on task_putboundlist to clear it.
     */
    protected void task_con_putboundlist_fx(int[] idxs,double[] rhs) {
        task_putboundlist(Env.accmode.con,idxs,rhs,rhs,Env.boundkey.fx);
    }

    protected void task_con_putboundlist_lo(int[] idxs,double[] rhs) {
        task_putboundlist(Env.accmode.con,idxs,rhs,rhs,Env.boundkey.lo);
    }

    protected void task_con_putboundlist_up(int[] idxs,double[] rhs) {
        task_putboundlist(Env.accmode.con,idxs,rhs,rhs,Env.boundkey.up);
    }

    protected void task_con_putboundlist_ra(int[] idxs,double[] lb,double[] ub) {
        task_putboundlist(Env.accmode.con,idxs,lb,ub,Env.boundkey.ra);
    }
    
    /**
     * Left null when the matching solution is not defined or the last solve failed.
     */
    protected SolutionStruct sol_itr = null, sol_bas = null, sol_itg = null;
    
    /**
     * Maps the solver's status to a primal and a dual status. The integer statuses leave the dual
     * side Unknown. A primal infeasibility certificate goes to the dual side, and a dual one to
     * the primal side. Any status not listed sets both to Unknown.
     */
    private void convertSolutionStatus(soltype st,SolutionStruct sol,solsta ss) {
        switch (ss) {
        case optimal:             sol.pstatus = SolutionStatus.Optimal;   sol.dstatus = SolutionStatus.Optimal; break;
        case near_optimal:        sol.pstatus = SolutionStatus.NearOptimal; sol.dstatus = SolutionStatus.NearOptimal; break;
        case integer_optimal:     sol.pstatus = SolutionStatus.Optimal;   sol.dstatus = SolutionStatus.Unknown; break;
        case near_integer_optimal:sol.pstatus = SolutionStatus.NearOptimal;sol.dstatus = SolutionStatus.Unknown;break;
        case prim_and_dual_feas:  sol.pstatus = SolutionStatus.Feasible;sol.dstatus = SolutionStatus.Feasible;break;
        case near_prim_and_dual_feas:sol.pstatus=SolutionStatus.NearFeasible;sol.dstatus=SolutionStatus.NearFeasible;break;
        case prim_feas:           sol.pstatus = SolutionStatus.Feasible; sol.dstatus = SolutionStatus.Unknown;break;
        case near_prim_feas:      sol.pstatus = SolutionStatus.NearFeasible; sol.dstatus = SolutionStatus.Unknown;break;
        case dual_feas:           sol.pstatus = SolutionStatus.Unknown; sol.dstatus = SolutionStatus.Feasible;break;
        case near_dual_feas:      sol.pstatus = SolutionStatus.Unknown; sol.dstatus = SolutionStatus.NearFeasible;break;
        case prim_infeas_cer:     sol.pstatus = SolutionStatus.Unknown; sol.dstatus = SolutionStatus.Certificate;break;
        case near_prim_infeas_cer:sol.pstatus = SolutionStatus.Unknown; sol.dstatus = SolutionStatus.NearCertificate;break;
        case near_dual_infeas_cer:sol.pstatus = SolutionStatus.NearCertificate; sol.dstatus = SolutionStatus.Unknown; break;
        case dual_infeas_cer:     sol.pstatus = SolutionStatus.Certificate; sol.dstatus = SolutionStatus.Unknown; break;
        default:
            sol.pstatus = SolutionStatus.Unknown; sol.dstatus = SolutionStatus.Unknown;
        }
    }
    
    /**
     * The solution fields are rebuilt only after a run that is not a solver error.
     */
    protected void task_solve() throws OptimizeError {
        rescode res = rescode.ok;

        synched = false;
        boolean succ = false;
        try {
            try {
                task.optimize();
                task.solutionsummary(Env.streamtype.log);
            } 
            catch (privelix.Error e) {
                throw new OptimizeError(e.toString());
            }
            catch (Warning w) {
            }

            int numcon = task.getnumcon();
            int numvar = task.getnumvar();
            int numcone = task.getnumcone();
            int numbarvar = task.getnumbarvar();

            boolean def_bas = task.solutiondef(Env.soltype.bas);
            boolean def_itr = task.solutiondef(Env.soltype.itr);
            boolean def_itg = task.solutiondef(Env.soltype.itg);

            // Cleared first so a type that is not defined in this run reads as null instead of a
            // stale result.
            sol_itr = sol_bas = sol_itg = null;

            // The one-element arrays are reused by each getsolution call, so each solution's
            // status must be converted before the next solution type is fetched.
            prosta[] prosta = new prosta[1];
            solsta[] solsta = new solsta[1];
                
            double[] dbuf = new double[1];

            if (def_itr) {
                sol_itr = new SolutionStruct(numvar,numcon,numcone,numbarvar);
                task.getsolution  (soltype.itr,
                                   prosta,solsta,
                                   null,null,null, // skc,skx,skn
                                   sol_itr.xc,sol_itr.xx,sol_itr.y,
                                   sol_itr.slc,sol_itr.suc,
                                   sol_itr.slx,sol_itr.sux,sol_itr.snx);

                // Each matrix variable holds dim*(dim+1)/2 values, for example 6 when dim is 3.
                if (numbarvar > 0)   {
                    for(int sj = 0;sj<numbarvar;++sj)  {
                        int dim = task.getdimbarvarj(sj);
                        sol_itr.barx[sj] = new double[dim*(dim+1)/2];
                        sol_itr.bars[sj] = new double[dim*(dim+1)/2];
                        task.getbarxj(soltype.itr,sj,sol_itr.barx[sj]);
                        task.getbarsj(soltype.itr,sj,sol_itr.bars[sj]);
                    }
                }

                task.getprimalobj(soltype.itr,dbuf);
                sol_itr.pobj = dbuf[0];
                task.getdualobj(soltype.itr,dbuf);
                sol_itr.dobj = dbuf[0];

                convertSolutionStatus(soltype.itr,sol_itr,solsta[0]);
            }
            if (def_bas) {
                sol_bas = new SolutionStruct(numvar,numcon,numcone,numbarvar);
                
                task.getsolution  (soltype.bas,
                                   prosta,solsta,
                                   null,null,null, // skc,skx,skn
                                   sol_bas.xc,sol_bas.xx,sol_bas.y,
                                   sol_bas.slc,sol_bas.suc,
                                   sol_bas.slx,sol_bas.sux,sol_bas.snx);

                if (numbarvar > 0)   {
                    for(int sj = 0;sj<numbarvar;++sj)  {
                        int dim = task.getdimbarvarj(sj);
                        sol_bas.barx[sj] = new double[dim*(dim+1)/2];
                        sol_bas.bars[sj] = new double[dim*(dim+1)/2];
                        task.getbarxj(soltype.bas,sj,sol_bas.barx[sj]);
                        task.getbarsj(soltype.bas,sj,sol_bas.bars[sj]);
                    }
                }

                task.getprimalobj(soltype.bas,dbuf);
                sol_bas.pobj = dbuf[0];
                task.getdualobj(soltype.bas,dbuf);
                sol_bas.dobj = dbuf[0];

                convertSolutionStatus(soltype.bas,sol_bas,solsta[0]);
            }
        
            // The itg solution fills only xc and xx, skips the dual objective, and its status
            // conversion leaves dual Unknown.
            if (def_itg) {
                sol_itg = new SolutionStruct(numvar,numcon,numcone,numbarvar);
                task.getsolution  (soltype.itg,
                                   prosta,solsta,
                                   null,null,null, // skc,skx,skn
                                   sol_itg.xc,sol_itg.xx,null,
                                   null,null,null,null,null);

                if (numbarvar > 0)   {
                    for(int sj = 0;sj<numbarvar;++sj)  {
                        int dim = task.getdimbarvarj(sj);
                        sol_itg.barx[sj] = new double[dim*(dim+1)/2];
                        sol_itg.bars[sj] = new double[dim*(dim+1)/2];
                        task.getbarxj(soltype.itg,sj,sol_itg.barx[sj]);
                        task.getbarsj(soltype.itg,sj,sol_itg.bars[sj]);
                    }
                }
                
                task.getprimalobj(soltype.itg,dbuf);
                sol_itg.pobj = dbuf[0];

                convertSolutionStatus(soltype.itg,sol_itg,solsta[0]);
            }
            
            // Reached only after all defined solutions are copied, so synched is true only after a
            // full, error-free read.
            succ = true;
            synched = true;
        }
        catch (PrivelixException e) {            
            throw new UnexpectedError(e.toString());
        }
        finally {
            // Any exception, including OptimizeError, discards partial results so callers never
            // see a half-filled set.
            if (!succ) {
                sol_itr = sol_bas = sol_itg = null;
            }
        }
        
    }

    /**
     * Nulling the field before disposing makes later calls, including the one from finalize, do
     * nothing, so the counter drops only once.
     */
    public void dispose() {
        if (task != null) {
            Task t = task;
            task = null;
            --env_counter;
            t.dispose();
        }
    }

    protected void finalize() {
        dispose();
    }
}
