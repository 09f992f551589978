/*
 * Shows a login screen until the view model reports a user, then hosts the signed-in navigation
 * graph. View-model events surface as snackbars over whichever screen is active. Signed-in
 * navigation starts at a bottom-bar shell of four tabs, which pushes book, editor, book-edit and
 * admin destinations through callbacks wired to the NavHost routes.
 */
package com.drarilix.writer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.ui.screens.AdminScreen
import com.drarilix.writer.ui.screens.BookEditScreen
import com.drarilix.writer.ui.screens.BookScreen
import com.drarilix.writer.ui.screens.DataScreen
import com.drarilix.writer.ui.screens.EditorScreen
import com.drarilix.writer.ui.screens.LoginScreen
import com.drarilix.writer.ui.screens.MessagesScreen
import com.drarilix.writer.ui.screens.MineScreen
import com.drarilix.writer.ui.screens.WorksScreen
import com.drarilix.writer.ui.theme.cardWhite
import com.drarilix.writer.ui.theme.paper
import kotlinx.coroutines.launch

@Composable
fun WriterRoot(vm: WriterViewModel) {
    val user by vm.user.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each view-model event is shown as a snackbar message.
    LaunchedEffect(Unit) {
        // Each message gets its own coroutine, so collection never waits for a snackbar to be
        // dismissed; SnackbarHostState still shows concurrent requests one after another.
        vm.events.collect { message -> scope.launch { snackbar.showSnackbar(message) } }
    }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // When user turns null, MainNav leaves composition and its remembered nav controller and
        // back stack go with it, so the next sign-in starts again at "main".
        if (user == null) LoginScreen(vm) else MainNav(vm)
        // Declared after the content, so the snackbar host draws on top of it.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 20.dp))
    }
}

@Composable
private fun MainNav(vm: WriterViewModel) {
    val nav = rememberNavController()
    // Every route string passed to nav.navigate in MainShell's callbacks must match one of the
    // patterns below.
    NavHost(navController = nav, startDestination = "main") {
        composable("main") {
            MainShell(
                vm,
                onOpenBook = { nav.navigate("book/$it") },
                onCreateBook = { nav.navigate("bookedit") },
                onOpenAdmin = { nav.navigate("admin") }
            )
        }
        composable("book/{id}", arguments = listOf(navArgument("id") {})) { bookRoute(vm, nav) }
        composable("editor/{bookId}/{no}", arguments = listOf(navArgument("bookId") {}, navArgument("no") {})) { editorRoute(vm, nav) }
        // bookId is an optional nullable query argument, so the plain "bookedit" route from
        // onCreateBook matches with bookId null.
        composable("bookedit?bookId={bookId}", arguments = listOf(navArgument("bookId") { nullable = true })) { bookEditRoute(vm, nav) }
        composable("admin") { adminRoute(vm, nav) }
    }
}

@Composable
private fun MainShell(vm: WriterViewModel, onOpenBook: (String) -> Unit, onCreateBook: () -> Unit, onOpenAdmin: () -> Unit) {
    // rememberSaveable keeps the selected tab across configuration changes and process recreation,
    // but a sign-out and sign-in starts again at 0.
    var tab by rememberSaveable { mutableStateOf(0) }
    val unread by vm.unread.collectAsStateWithLifecycle()
    // The order here fixes the indices used by the when below: 0 works, 1 data, 2 messages, 3
    // mine.
    val tabs = listOf(Tab("作品", Icons.Outlined.EditNote), Tab("数据", Icons.Outlined.BarChart), Tab("消息", Icons.Outlined.ChatBubbleOutline), Tab("我的", Icons.Outlined.Person))
    Scaffold(
        containerColor = paper,
        bottomBar = {
            NavigationBar(containerColor = cardWhite, tonalElevation = 0.dp) {
                // The callback receives the chosen tab index and stores it, which recomposes the
                // content below.
                mainShellTabItems(tabs, tab, unread) { tab = it }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                0 -> WorksScreen(vm, onOpenBook, onCreateBook)
                1 -> DataScreen(vm)
                2 -> MessagesScreen(vm)
                else -> MineScreen(vm, onOpenAdmin)
            }
        }
    }
}

/** A bottom-bar tab: its label and icon. */
private data class Tab(val label: String, val icon: ImageVector)

/** One bar item per tab, the selected one marked; the messages tab (index 2) shows the unread count. */
@Composable
private fun RowScope.mainShellTabItems(tabs: List<Tab>, selected: Int, unread: Int, onSelect: (Int) -> Unit) {
    tabs.forEachIndexed { i, t ->
        NavigationBarItem(
            selected = i == selected,
            onClick = { onSelect(i) },
            icon = {
                if (i == 2 && unread > 0) BadgedBox(badge = { Badge { Text("$unread") } }) { Icon(t.icon, null) }
                else Icon(t.icon, null)
            },
            label = { Text(t.label) },
        )
    }
}

/** A string argument of the destination being composed (NavHost provides its entry as the owner). */
@Composable
private fun routeArg(name: String): String? =
    (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getString(name)

@Composable
private fun bookRoute(vm: WriterViewModel, nav: NavHostController) {
    BookScreen(
        vm, routeArg("id").orEmpty(),
        onBack = { nav.popBackStack() },
        onEditBook = { nav.navigate("bookedit?bookId=$it") },
        onOpenChapter = { bookId, no -> nav.navigate("editor/$bookId/${no ?: 0}") },
        // EditorScreen treats chapter 0 as a new chapter.
        onNewChapter = { nav.navigate("editor/$it/0") },
    )
}

@Composable
private fun editorRoute(vm: WriterViewModel, nav: NavHostController) {
    EditorScreen(vm, routeArg("bookId").orEmpty(), routeArg("no")?.toIntOrNull() ?: 0, onBack = { nav.popBackStack() })
}

@Composable
private fun bookEditRoute(vm: WriterViewModel, nav: NavHostController) {
    // A deleted book's page is gone too, so a delete lands on the works list.
    BookEditScreen(
        vm, routeArg("bookId").orEmpty(),
        onBack = { nav.popBackStack() },
        onDeleted = { nav.popBackStack("main", inclusive = false) },
    )
}

@Composable
private fun adminRoute(vm: WriterViewModel, nav: NavHostController) {
    AdminScreen(vm, onBack = { nav.popBackStack() })
}
