// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): the environment and the enumerations of the optimizer interface.
package privelix;

/** The optimizer environment. It holds no state; it only names the enumerations. */
public class Env {
    public Env() {}

    /** Prepares the environment; nothing needs preparing here. */
    public void init() {}

    public enum accmode { var, con }
    public enum boundkey { fr, lo, up, fx, ra }
    public enum conetype { quad, rquad }
    public enum objsense { minimize, maximize }
    public enum soltype { itr, bas, itg }
    public enum streamtype { log }
    public enum variabletype { type_cont, type_int }
    public enum rescode { ok }
    public enum stakey { unk, bas, supbas, low, upr, fix, inf }
    public enum iparam { log_expand, opf_write_solutions, write_ignore_incompatible_items }

    public enum solsta {
        unknown, optimal, near_optimal, integer_optimal, near_integer_optimal,
        prim_and_dual_feas, near_prim_and_dual_feas, prim_feas, near_prim_feas, dual_feas, near_dual_feas,
        prim_infeas_cer, near_prim_infeas_cer, dual_infeas_cer, near_dual_infeas_cer
    }

    public enum prosta {
        unknown, prim_and_dual_feas, prim_feas, dual_feas, prim_infeas, dual_infeas, prim_and_dual_infeas
    }

    public enum dinfitem {
        bi_clean_dual_time, bi_clean_primal_dual_time, bi_clean_primal_time, bi_clean_time, bi_dual_time,
        bi_primal_time, bi_time, concurrent_time, intpnt_dual_feas, intpnt_dual_obj,
        intpnt_factor_num_flops, intpnt_opt_status, intpnt_order_time, intpnt_primal_feas,
        intpnt_primal_obj, intpnt_time, mio_cg_seperation_time, mio_cmir_seperation_time,
        mio_construct_solution_obj, mio_dual_bound_after_presolve, mio_heuristic_time, mio_obj_abs_gap,
        mio_obj_bound, mio_obj_int, mio_obj_rel_gap, mio_optimizer_time, mio_probing_time,
        mio_root_cutgen_time, mio_root_optimizer_time, mio_root_presolve_time, mio_time, mio_user_obj_cut,
        optimizer_time, presolve_eli_time, presolve_lindep_time, presolve_time, primal_repair_penalty_obj,
        qcqo_reformulate_time, rd_time, sim_dual_time, sim_feas, sim_network_dual_time,
        sim_network_primal_time, sim_network_time, sim_obj, sim_primal_dual_time, sim_primal_time,
        sim_time, sol_bas_dual_obj, sol_bas_dviolcon, sol_bas_dviolvar, sol_bas_primal_obj,
        sol_bas_pviolcon, sol_bas_pviolvar, sol_itg_primal_obj, sol_itg_pviolbarvar, sol_itg_pviolcon,
        sol_itg_pviolcones, sol_itg_pviolitg, sol_itg_pviolvar, sol_itr_dual_obj, sol_itr_dviolbarvar,
        sol_itr_dviolcon, sol_itr_dviolcones, sol_itr_dviolvar, sol_itr_primal_obj, sol_itr_pviolbarvar,
        sol_itr_pviolcon, sol_itr_pviolcones, sol_itr_pviolvar
    }

    public enum iinfitem {
        ana_pro_num_con, ana_pro_num_con_eq, ana_pro_num_con_fr, ana_pro_num_con_lo, ana_pro_num_con_ra,
        ana_pro_num_con_up, ana_pro_num_var, ana_pro_num_var_bin, ana_pro_num_var_cont, ana_pro_num_var_eq,
        ana_pro_num_var_fr, ana_pro_num_var_int, ana_pro_num_var_lo, ana_pro_num_var_ra,
        ana_pro_num_var_up, concurrent_fastest_optimizer, intpnt_factor_dim_dense, intpnt_iter,
        intpnt_num_threads, intpnt_solve_dual, mio_construct_num_roundings, mio_construct_solution,
        mio_initial_solution, mio_num_active_nodes, mio_num_basis_cuts, mio_num_branch,
        mio_num_cardgub_cuts, mio_num_clique_cuts, mio_num_coef_redc_cuts, mio_num_contra_cuts,
        mio_num_disagg_cuts, mio_num_flow_cover_cuts, mio_num_gcd_cuts, mio_num_gomory_cuts,
        mio_num_gub_cover_cuts, mio_num_int_solutions, mio_num_knapsur_cover_cuts, mio_num_lattice_cuts,
        mio_num_lift_cuts, mio_num_obj_cuts, mio_num_plan_loc_cuts, mio_num_relax, mio_numcon, mio_numint,
        mio_numvar, mio_obj_bound_defined, mio_total_num_cuts, mio_user_obj_cut, opt_numcon, opt_numvar,
        optimize_response, rd_numbarvar, rd_numcon, rd_numcone, rd_numintvar, rd_numq, rd_numvar,
        rd_protype, sim_dual_deg_iter, sim_dual_hotstart, sim_dual_hotstart_lu, sim_dual_inf_iter,
        sim_dual_iter, sim_network_dual_deg_iter, sim_network_dual_hotstart, sim_network_dual_hotstart_lu,
        sim_network_dual_inf_iter, sim_network_dual_iter, sim_network_primal_deg_iter,
        sim_network_primal_hotstart, sim_network_primal_hotstart_lu, sim_network_primal_inf_iter,
        sim_network_primal_iter, sim_numcon, sim_numvar, sim_primal_deg_iter, sim_primal_dual_deg_iter,
        sim_primal_dual_hotstart, sim_primal_dual_hotstart_lu, sim_primal_dual_inf_iter,
        sim_primal_dual_iter, sim_primal_hotstart, sim_primal_hotstart_lu, sim_primal_inf_iter,
        sim_primal_iter, sim_solve_dual, sol_bas_prosta, sol_bas_solsta, sol_int_prosta, sol_int_solsta,
        sol_itg_prosta, sol_itg_solsta, sol_itr_prosta, sol_itr_solsta, sto_num_a_cache_flushes,
        sto_num_a_realloc, sto_num_a_transposes
    }

    public enum liinfitem {
        bi_clean_dual_deg_iter, bi_clean_dual_iter, bi_clean_primal_deg_iter,
        bi_clean_primal_dual_deg_iter, bi_clean_primal_dual_iter, bi_clean_primal_dual_sub_iter,
        bi_clean_primal_iter, bi_dual_iter, bi_primal_iter, intpnt_factor_num_nz, mio_intpnt_iter,
        mio_simplex_iter, rd_numanz, rd_numqnz
    }
}
