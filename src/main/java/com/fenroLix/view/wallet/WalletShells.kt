package com.fenroLix.view.wallet

import androidx.appcompat.app.AppCompatActivity

/*
 * Merge shells: stand for WalletActivity.kt and ReloadActivity.kt (still outside the build on this
 * branch) and the missing TransferActivity, so DetailClubActivity and WalletPlusActivity compile.
 * Delete this file once the real ones are in the build.
 */
class WalletActivity : AppCompatActivity()

class ReloadActivity : AppCompatActivity()

class TransferActivity : AppCompatActivity()
