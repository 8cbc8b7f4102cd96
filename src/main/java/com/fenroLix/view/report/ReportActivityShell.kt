package com.fenroLix.view.report

import androidx.appcompat.app.AppCompatActivity

/**
 * Merge shell: stands for view/report/ReportActivity.kt (still outside the build on this branch) so
 * DetailClubActivity compiles. Delete this file once the real ReportActivity is in the build.
 */
class ReportActivity : AppCompatActivity()
