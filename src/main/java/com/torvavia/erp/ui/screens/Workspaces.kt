package com.torvavia.erp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.Factory
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SupportAgent

import com.torvavia.erp.ui.theme.Brand
import com.torvavia.erp.ui.theme.Good
import com.torvavia.erp.ui.theme.Teal
import com.torvavia.erp.ui.theme.Warn

/** The workspaces, each with the backend *modules* it groups. */
val WORKSPACES = listOf(
    Workspace("Procure-to-Pay", "RFQ, GRN, 3-way match", Icons.Outlined.ShoppingCart, Brand,
        listOf("vendors", "purchase_requisitions", "rfqs", "purchase_orders", "goods_receipts",
            "vendor_bills", "debit_notes")),
    Workspace("Sales & CPQ", "Quotes, orders, invoices", Icons.Outlined.Storefront, Teal,
        listOf("leads", "accounts", "contacts", "activities", "crm_pipeline",
            "quotations", "price_lists", "sales_orders", "sales_returns",
            "sales_commissions", "campaigns", "invoices")),
    Workspace("Warehouse", "Bins, picks, cycle counts", Icons.Outlined.Inventory2, Warn,
        listOf("inventory_items", "warehouses", "warehouse_bins", "stock_picks", "delivery_notes",
            "cycle_counts", "stock_movements")),
    Workspace("Production", "Work orders, BOM, MRP", Icons.Outlined.Factory, Brand,
        listOf("manufacturing_orders", "work_centres", "routings", "job_work_orders",
            "production_costing", "product_revisions", "engineering_changes", "quality_checks", "bom_items")),
    Workspace("HR & Payroll", "ATS, claims, payslips", Icons.Outlined.Group, Good,
        listOf("employees", "job_openings", "candidates", "offers", "expense_claims", "appraisals",
            "employee_loans", "trainings", "payroll_runs", "payroll_slips")),
    Workspace("Service Desk", "SLAs, field service", Icons.Outlined.SupportAgent, Teal,
        listOf("tickets", "sla_policies", "kb_articles", "csat", "service_jobs", "technicians",
            "service_contracts", "maintenance_plans")),
    Workspace("Finance", "Vouchers, GST, revenue", Icons.Outlined.Payments, Brand,
        listOf("finance_entries", "vouchers", "revenue_schedules", "consolidation", "period_close",
            "credit_limits", "subscriptions", "gst_reports", "assets")),
    Workspace("Retail & POS", "POS, loyalty, shipments", Icons.Outlined.PointOfSale, Warn,
        listOf("pos_sessions", "pos_sales", "storefront_products", "loyalty_members", "carriers",
            "shipments", "edi_docs")),
    Workspace("Insights", "Workflows, e-sign, exports", Icons.Outlined.Analytics, Good,
        listOf("projects", "project_milestones", "resource_allocations", "project_billing",
            "workflows", "custom_fields", "esign_requests",
            "data_exports", "connectors")),
)
