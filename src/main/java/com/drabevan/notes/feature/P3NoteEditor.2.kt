package com.drabevan.notes.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault
import org.json.JSONObject

@Composable private fun menuItemText1() {
 Text("皮肤")
}

@Composable private fun menuItemText2() {
    Text("更多皮肤")
}

@Composable private fun menuItemText3() {
 Text("加入私密笔记")
}

@Composable private fun menuItemText4() {Text("表格编辑")}

@Composable private fun ColumnScope.editorMenuItems(
 controller:SoftwareKeyboardController?,
 editor:OfflineEditor,
 lockedNotes:PrivateVault?,
 store:PreviewStore,
 noteTitle:String,
 noteTitle0:MutableState<String>,
 routeNote:Note,
 noteTitle1:MutableState<Boolean>,
 timestamp:MutableState<Boolean>,
 onMove:((Note)->Unit)?,
 menuOpen:MutableState<Boolean>,
 skinPickerOpen:MutableState<Boolean>,
 activePanel:MutableState<String>,
 findText:MutableState<String>,
 importState:MutableState<Boolean>,
 aiOpen:MutableState<Boolean>,
 movePromptOpen:MutableState<Boolean>,
 tableMenuOpen:MutableState<Boolean>) {
    DropdownMenuItem(text={menuItemText1()},onClick={menuOpen.value=false; skinPickerOpen.value=true})
    DropdownMenuItem(text={menuItemText2()},onClick={menuOpen.value=false; open(controller,editor,activePanel,"skins")})
    val navLockedNotes={moveOrPrompt(lockedNotes, editor,menuOpen,store,noteTitle, routeNote,findText, noteTitle0,noteTitle1,timestamp, importState, aiOpen, onMove, movePromptOpen) }
    // The label and the action both depend on whether a vault is present.
    DropdownMenuItem(text={Text(if(lockedNotes!=null) "移回普通笔记" else "移动")},onClick=navLockedNotes)
    // Only offered outside the vault and when a move callback exists
    if(lockedNotes==null && onMove!=null){
        val savePrivate={saveAndMove(editor, menuOpen, store, noteTitle, routeNote, lockedNotes, findText, noteTitle0, noteTitle1, timestamp, importState, aiOpen, onMove) }
        DropdownMenuItem(text={menuItemText3()},onClick= savePrivate)
    }
    DropdownMenuItem(
     text={menuItemText4()},
     onClick={menuOpen.value=false; tableMenuOpen.value=true}
    )
}

private fun moveOrPrompt(
 lockedNotes:PrivateVault?,
 editor:OfflineEditor,
 menuOpen:MutableState<Boolean>,
 store:PreviewStore,
 noteTitle:String,
 routeNote:Note,
 findText:MutableState<String>,
 noteTitle0:MutableState<String>,
 noteTitle1:MutableState<Boolean>,
 timestamp:MutableState<Boolean>,
 importState:MutableState<Boolean>,
 aiOpen:MutableState<Boolean>,
 onMove:((Note)->Unit)?,
 movePromptOpen:MutableState<Boolean>) {
 // The menu closes before either branch runs.
 menuOpen.value=false
 // Inside the vault the editor is flushed first, so the save sees pending edits before the note
 // moves back; outside it, only the move prompt opens.
 if(lockedNotes!=null) editor.flush{saveNote(lockedNotes, store,noteTitle,editor,routeNote,findText,noteTitle0,noteTitle1,timestamp,importState,aiOpen,onMove)}
 else movePromptOpen.value=true
}

private fun saveNote(
 lockedNotes:PrivateVault,
 store:PreviewStore,
 noteTitle:String,
 editor:OfflineEditor,
 routeNote:Note,
 findText:MutableState<String>,
 noteTitle0:MutableState<String>,
 noteTitle1:MutableState<Boolean>,
 timestamp:MutableState<Boolean>,
 importState:MutableState<Boolean>,
 aiOpen:MutableState<Boolean>,
 onMove0:((Note)->Unit)?) {
    save(store,noteTitle,editor,routeNote,lockedNotes,findText,noteTitle0,noteTitle1,timestamp,importState,aiOpen)
    // The moved note is read back from the vault after saving; if no note there has the route
    // note's id, onMove is not called.
    val moved=lockedNotes.notes.firstOrNull{it.id==routeNote.id}
    if(moved!=null) onMove0?.invoke(moved)
}

private fun saveAndMove(
 editor:OfflineEditor,
 menuOpen:MutableState<Boolean>,
 store:PreviewStore,
 noteTitle:String,
 routeNote:Note,
 lockedNotes:PrivateVault?,
 findText:MutableState<String>,
 noteTitle0:MutableState<String>,
 noteTitle1:MutableState<Boolean>,
 timestamp:MutableState<Boolean>,
 importState:MutableState<Boolean>,
 aiOpen:MutableState<Boolean>,
 onMove0:(Note)->Unit) {
 menuOpen.value=false
 editor.flush {
     save(store,noteTitle,editor,routeNote,lockedNotes,findText,noteTitle0,noteTitle1,timestamp,importState,aiOpen)
     // Unlike the vault path, this looks the note up in the store; a missing id skips the
     // callback.
     store.notes.firstOrNull{it.id==routeNote.id}?.let{onMove0(it)}
 }
}

/**
 * Searching backwards sends an object with a direction, while findAgain sends the bare text.
 */
private fun findPrevious(editor:OfflineEditor,findText:MutableState<String>) {editor.command("find",JSONObject().put("text",findText.value).put("direction","previous"))}
private fun findAgain(editor:OfflineEditor,findText:MutableState<String>) {editor.command("find",findText.value)}

@Composable private fun RowScope.alignOption(label:String,fontFamily:JSONObject,algin:String,costHigh:Color) {
 // With no align key the value counts as left, so the left option is highlighted by default.
 Text(label,color=if(fontFamily.optString("align","left")==algin) gold else costHigh)
}

private fun setImageWidth(editor:OfflineEditor,percent:Int) {editor.command("imageWidth",percent)}
private fun runCommand(command:String,editor:OfflineEditor,deleteTableConfirm:MutableState<Boolean>) {
 // Only deleteTable asks for confirmation first; every other command goes straight to the editor.
 if(command=="deleteTable") deleteTableConfirm.value=true
 else editor.command(command)
}
